/*
 * Holds one compile-time int constant, styleId, for other code to reference.
 */
package x;

public final class StyleIds {
    public static final int styleId = 2131952779;
}
