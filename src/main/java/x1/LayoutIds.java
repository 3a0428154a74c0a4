/*
 * Holds one compile-time int constant, layoutId, for other code to reference.
 */
package x1;

public final class LayoutIds {
    public static final int layoutId = 2131558608;
}
