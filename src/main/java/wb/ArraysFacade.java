/*
 * Gathers array helpers behind one final class whose static methods each forward their arguments
 * unchanged and return the delegate's result. Copying, ranged copying, filling and read-only list
 * views go to ArraysCore. List conversion, index queries, joining, single-element access, null
 * filtering and reversal go to ArraysBase. The methods ending in $default pass their trailing int
 * and Object through exactly as given, so any defaulting they drive happens in the delegate.
 */
package wb;

import hc.CharTransform;
import nc.IndexRange;

import java.io.IOException;
import java.util.List;

/**
 * The class extends ArraysBase yet names ArraysBase explicitly on each inherited call, so every
 * method shows its delegate at the call site.
 */
public final class ArraysFacade extends ArraysBase {
    public static final List asReadOnlyList(Object[] array) {
        return ArraysCore.asReadOnlyList(array);
    }

    public static final byte[] copyBytesInto(byte[] array, byte[] bArr, int i, int i2, int i3) {
        return ArraysCore.copyBytesInto(array, bArr, i, i2, i3);
    }

    public static final Object[] copyObjectsInto(Object[] array, Object[] objArr, int i, int i2, int i3) {
        return ArraysCore.copyObjectsInto(array, objArr, i, i2, i3);
    }

    /**
     * This forwards to copyBytesWithDefaults rather than copyBytesInto. Both defaults variants
     * take one more int than the plain copies, followed by the Object.
     */
    public static byte[] copyBytesWithDefaults$default(byte[] array, byte[] bArr, int i, int i2, int i3, int i4, Object obj) {
        return ArraysCore.copyBytesWithDefaults(array, bArr, i, i2, i3, i4, obj);
    }

    public static Object[] copyObjectsWithDefaults$default(Object[] array, Object[] objArr, int i, int i2, int i3, int i4, Object obj) {
        return ArraysCore.copyObjectsWithDefaults(array, objArr, i, i2, i3, i4, obj);
    }

    public static final byte[] copyBytesRange(byte[] array, int i, int i2) {
        return ArraysCore.copyBytesRange(array, i, i2);
    }

    public static final Object[] copyObjectsRange(Object[] array, int i, int i2) {
        return ArraysCore.copyObjectsRange(array, i, i2);
    }

    /**
     * The argument order differs from fillObjects: here the int array is followed by three ints,
     * while fillObjects takes the fill value before its two ints.
     */
    public static final void fillInts(int[] array, int i, int i2, int i3) {
        ArraysCore.fillInts(array, i, i2, i3);
    }

    public static final void fillObjects(Object[] array, Object obj, int i, int i2) {
        ArraysCore.fillObjects(array, obj, i, i2);
    }

    public static void fillObjectsWithDefaults$default(Object[] array, Object obj, int i, int i2, int i3, Object obj2) {
        ArraysCore.fillObjectsWithDefaults(array, obj, i, i2, i3, obj2);
    }

    public static final List toList(Object[] array) {
        return ArraysBase.toList(array);
    }

    public static final IndexRange indicesOf(Object[] array) {
        return ArraysBase.indicesOf(array);
    }

    public static final int lastIndex(Object[] array) {
        return ArraysBase.lastIndex(array);
    }

    /**
     * The IOException declaration obliges callers to handle or declare it, even though the body
     * only forwards.
     */
    public static String joinToString$default(Object[] array, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, CharTransform charTransform, int i2, Object obj) throws IOException {
        return ArraysBase.joinToString(array, charSequence, charSequence2, charSequence3, i, charSequence4, charTransform, i2, obj);
    }

    public static final char singleChar(char[] array) {
        return ArraysBase.singleChar(array);
    }

    public static final Object firstElement(Object[] array) {
        return ArraysBase.firstElement(array);
    }

    public static final List filterNotNull(Object[] array) {
        return ArraysBase.filterNotNull(array);
    }

    public static final List reversedList(Object[] array) {
        return ArraysBase.reversedList(array);
    }
}
