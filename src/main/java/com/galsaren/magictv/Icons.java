package com.galsaren.magictv;

/**
 * Drawable ids of the tile and line icons.
 */
public final class Icons {
    public static final int PLACEHOLDER = R.drawable.ic_placeholder;
    public static final int ERROR = R.drawable.ic_error;
    public static final int FALLBACK = R.drawable.ic_fallback;
    public static final int KIND_ZERO = R.drawable.ic_line_kind_zero;
    public static final int KIND_ONE = R.drawable.ic_line_kind_one;
}
