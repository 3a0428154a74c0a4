/*
 * Gathers map helpers as static methods that forward unchanged. Normalizing, empty maps and
 * capacity sizing go to MapsJvm, while lookups, pair-based building, copying and read-only views
 * go to MapsCore.
 */
package wb;

import vb.KeyValuePair;

import java.util.Map;

public final class MapsFacade extends MapsBase {
    public static final Map normalizeMap(Map map) {
        return MapsJvm.normalizeMap(map);
    }

    public static final Map emptyMap() {
        return MapsJvm.emptyMap();
    }

    public static final int mapCapacity(int i) {
        return MapsJvm.mapCapacity(i);
    }

    public static final Map emptyMutableMap() {
        return MapsCore.emptyMutableMap();
    }

    public static final Object getValueOrNull(Map map, Object obj) {
        return MapsCore.getValueOrNull(map, obj);
    }

    /**
     * The varargs pairs are handed over as one array, so a call with no pairs passes a zero-length
     * array.
     */
    public static final Map mapOfPairs(KeyValuePair... pairs) {
        return MapsCore.mapOfPairs(pairs);
    }

    public static final Map plusPair(Map map, KeyValuePair keyValuePair) {
        return MapsCore.plusPair(map, keyValuePair);
    }

    public static final Map toMapOfPairs(Iterable iterable) {
        return MapsCore.toMapOfPairs(iterable);
    }

    public static final Map copyMap(Map map) {
        return MapsCore.copyMap(map);
    }

    public static final Map toReadOnlyMap(Map map) {
        return MapsCore.toReadOnlyMap(map);
    }
}
