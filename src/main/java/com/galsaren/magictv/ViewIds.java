package com.galsaren.magictv;

/**
 * View ids inside the grid and line items.
 */
public final class ViewIds {
    public static final int ICON = R.id.icon;
    public static final int CARD_TITLE = R.id.card_title;
    public static final int TITLE = R.id.title;
    public static final int LATENCY = R.id.latency;
}
