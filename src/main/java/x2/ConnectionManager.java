package x2;

import i2.DecodeEntry;
import i2.DecodePath;
import u2.IdentityTranscoder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches one DecodePath per data, resource and transcode class triple.
 */
public class ConnectionManager {
    /**
     * Sentinel cached in place of a null path, so a triple known to have no path can be told apart
     * from a cache miss, which returns null.
     */
    private static final DecodePath<?, ?, ?> EMPTY_PATH;
    private final AtomicReference<c3.TypeKey> keyHolder;
    private final q.SimpleMap<c3.TypeKey, DecodePath<?, ?, ?>> pathCache;

    static {
        Class dataClass = Object.class;
        Class resourceClass = Object.class;
        Class transcodeClass = Object.class;
        List entries = Collections.singletonList(new DecodeEntry<>(dataClass, resourceClass, transcodeClass, Collections.emptyList(), new IdentityTranscoder<>(), null));
        EMPTY_PATH = new DecodePath<>(dataClass, resourceClass, transcodeClass, entries, null);
    }

    public ConnectionManager() {
        this.pathCache = new q.SimpleMap<>();
        this.keyHolder = new AtomicReference<>();
    }

    private c3.TypeKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        // Taking the spare key and leaving null means two threads never mutate the same key; a
        // caller that finds it taken builds a new one.
        c3.TypeKey key = this.keyHolder.getAndSet(null);
        if (key == null) {
            key = new c3.TypeKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    public <Data, TResource, Transcode> DecodePath<Data, TResource, Transcode> get(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        c3.TypeKey obtainKey = obtainKey(dataClass, resourceClass, transcodeClass);
        DecodePath<Data, TResource, Transcode> decodePath;
        // The map is only touched while holding its own lock, which also guards put.
        synchronized (this.pathCache) {
            decodePath = (DecodePath<Data, TResource, Transcode>) this.pathCache.get(obtainKey);
        }
        // The key goes back for reuse only after the lookup, and only as a lookup key; it is never
        // stored in the map.
        this.keyHolder.set(obtainKey);
        return decodePath;
    }

    /**
     * Relies on EMPTY_PATH equality, since put stores that sentinel for null paths.
     */
    public boolean isEmptyPath(DecodePath<?, ?, ?> decodePath) {
        return EMPTY_PATH.equals(decodePath);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, DecodePath<?, ?, ?> decodePath) {
        synchronized (this.pathCache) {
            q.SimpleMap<c3.TypeKey, DecodePath<?, ?, ?>> simpleMap = this.pathCache;
            // A fresh key is required because the shared lookup key is mutated on the next get and
            // would corrupt this entry.
            c3.TypeKey typeKey = new c3.TypeKey(dataClass, resourceClass, transcodeClass);
            if (decodePath == null) {
                decodePath = EMPTY_PATH;
            }
            simpleMap.put(typeKey, decodePath);
        }
    }
}
