package com.galsaren.app;

/**
 * View ids inside an AppListActivity row.
 */
public final class AppListIds {
    public static final int icon = R.id.icon;
    public static final int label = R.id.label;
    public static final int checkBox = R.id.checkBox;
}
