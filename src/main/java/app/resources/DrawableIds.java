/*
 * Groups four fixed int constants on a final class so code can read them statically without an
 * instance.
 */
package app.resources;

public final class DrawableIds {
    public static final int iconOne = 2130837505;
    public static final int iconTwo = 2130837506;
    public static final int iconThree = 2130837549;
    public static final int iconFour = 2130837550;
}
