/*
 * Static facade in which every method forwards its arguments, unchanged and in the same order, to
 * the method of the same name on p_2, q_2, s_2, h_2, i_2 or o_2 and returns that method's result.
 * It holds no state, so calls need no particular order, and the handling of null, empty or
 * out-of-range input is entirely up to the target method. Most methods take text as their first
 * argument, and many end with an int mask and an Object marker that are passed along untouched.
 */
package qc;

import ic.x_2;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * Declared final, so it cannot be subclassed; every member shown here is static and is called
 * through the class name.
 */
public final class g_2 extends s_2 {
    /**
     * A, B, n, o, s, w, x and y all forward to p_2, so a change in p_2's signatures has to be
     * mirrored here.
     */
    public static boolean A(String text, String other, int index, boolean option, int mask, Object marker) {
        return p_2.A(text, other, index, option, mask, marker);
    }

    /**
     * Most of the remaining methods (A0, F, G, Q, R, V, W, b0, h0, i0, m0, t0, u0, v0, y0, z0)
     * forward to q_2 in the same way.
     */
    public static CharSequence A0(CharSequence text) {
        return q_2.A0(text);
    }

    public static boolean B(String text, String other, boolean option, int mask, Object marker) {
        return p_2.B(text, other, option, mask, marker);
    }

    /**
     * The only method that forwards to the superclass s_2, and it names that class explicitly.
     */
    public static String C0(String text, int count) {
        return s_2.C0(text, count);
    }

    public static boolean F(CharSequence text, char c, boolean option, int mask, Object marker) {
        return q_2.F(text, c, option, mask, marker);
    }

    public static boolean G(CharSequence text, CharSequence other, boolean option, int mask, Object marker) {
        return q_2.G(text, other, option, mask, marker);
    }

    public static int Q(CharSequence text, char c, int index, boolean option, int mask, Object marker) {
        return q_2.Q(text, c, index, option, mask, marker);
    }

    public static int R(CharSequence text, String other, int index, boolean option, int mask, Object marker) {
        return q_2.R(text, other, index, option, mask, marker);
    }

    public static int V(CharSequence text, char c, int index, boolean option, int mask, Object marker) {
        return q_2.V(text, c, index, option, mask, marker);
    }

    public static int W(CharSequence text, String other, int index, boolean option, int mask, Object marker) {
        return q_2.W(text, other, index, option, mask, marker);
    }

    /**
     * Declares IOException because h_2.a does, so callers must handle it; this is the only method
     * that returns nothing.
     */
    public static void a(Appendable appendable, Object element, hc.l_2 function) throws IOException {
        h_2.a(appendable, element, function);
    }

    public static String b0(String text, int length, char c) {
        return q_2.b0(text, length, c);
    }

    public static String f(String text) {
        return i_2.f(text);
    }

    public static String h(String text, String other, int mask, Object marker) {
        return i_2.h(text, other, mask, marker);
    }

    public static String h0(String text, CharSequence other) {
        return q_2.h0(text, other);
    }

    /**
     * Returns o_2.i's boxed Integer as it is, with no unboxing, so this method itself cannot throw
     * a NullPointerException on the result.
     */
    public static Integer i(String text) {
        return o_2.i(text);
    }

    public static String i0(String text, CharSequence other) {
        return q_2.i0(text, other);
    }

    /**
     * Returns o_2.k's boxed Long as it is, like i.
     */
    public static Long k(String text) {
        return o_2.k(text);
    }

    /**
     * Returns the raw List from q_2.m0 with no copy and no element type check.
     */
    public static List m0(CharSequence text, char[] chars, boolean option, int count, int mask, Object marker) {
        return q_2.m0(text, chars, option, count, mask, marker);
    }

    public static boolean n(String text, String other, boolean option, int mask, Object marker) {
        return p_2.n(text, other, option, mask, marker);
    }

    public static boolean o(String text, String other, boolean option) {
        return p_2.o(text, other, option);
    }

    /**
     * Returns the raw Comparator that p_2.p builds from an ic.x_2 source.
     */
    public static Comparator p(x_2 source) {
        return p_2.p(source);
    }

    public static boolean q(CharSequence text) {
        return p_2.q(text);
    }

    /**
     * Eight arguments, including two start indexes and a length, are passed in this exact order;
     * swapping index and otherIndex here would silently change the call.
     */
    public static boolean s(String text, int index, String other, int otherIndex, int length, boolean option, int mask, Object marker) {
        return p_2.s(text, index, other, otherIndex, length, option, mask, marker);
    }

    public static String t(CharSequence text, int count) {
        return p_2.t(text, count);
    }

    public static String t0(String text, String first, String second, int mask, Object marker) {
        return q_2.t0(text, first, second, mask, marker);
    }

    public static String u0(String text, char c, String other) {
        return q_2.u0(text, c, other);
    }

    public static String v0(String text, char c, String other, int mask, Object marker) {
        return q_2.v0(text, c, other, mask, marker);
    }

    public static String w(String text, char first, char second, boolean option, int mask, Object marker) {
        return p_2.w(text, first, second, option, mask, marker);
    }

    public static String x(String text, String first, String second, boolean option, int mask, Object marker) {
        return p_2.x(text, first, second, option, mask, marker);
    }

    public static boolean y(String text, String other, int index, boolean option) {
        return p_2.y(text, other, index, option);
    }

    public static String y0(String text, char c, String other, int mask, Object marker) {
        return q_2.y0(text, c, other, mask, marker);
    }

    public static String z0(String text, String first, String second, int mask, Object marker) {
        return q_2.z0(text, first, second, mask, marker);
    }
}
