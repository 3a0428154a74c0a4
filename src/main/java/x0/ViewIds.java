/*
 * Holds one compile-time int constant, viewId, for other code to reference.
 */
package x0;

public final class ViewIds {
    public static final int viewId = 2131363203;
}
