/*
 * Holds two fixed int constants as static fields of a final class.
 */
package app.resources;

public final class IdRes {
    public static final int idFirst = 2131361794;
    public static final int idSecond = 2131361846;
}
