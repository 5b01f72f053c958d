package com.galsaren.magictv;

/**
 * Layout ids of the grid and line items.
 */
public final class LayoutIds {
    public static final int IMAGE_ITEM = R.layout.item_image;
    public static final int LATENCY_ITEM = R.layout.item_latency;
}
