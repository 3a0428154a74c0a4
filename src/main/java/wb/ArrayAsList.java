/*
 * Exposes Arrays.asList within the package, returning a fixed-size list backed by the array.
 */
package wb;

import java.util.Arrays;
import java.util.List;

class ArrayAsList {
    static <T> List<T> asListOf(T[] array) {
        return Arrays.asList(array);
    }
}
