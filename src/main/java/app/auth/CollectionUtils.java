/*
 * Copies a list; a null input gives an empty, changeable list instead of null.
 */
package app.auth;

import java.util.ArrayList;
import java.util.List;

/** Small list helpers. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A new list with the same items, so callers cannot change the original. */
    public static List<String> copyOf(List<String> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
