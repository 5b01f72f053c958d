package com.galsaren.app;

/**
 * Layout id of an AppListActivity row.
 */
public final class AppListLayouts {
    public static final int item = R.layout.app_list_item;
}
