/*
 * Keeps LoadPath objects in a map guarded by synchronizing on that map in both get and put. A
 * spare lookup key is parked in an AtomicReference, so a call to get can skip allocating one when
 * the spare is free. Storing null records the shared EMPTY_PATH instead. Callers can then use
 * isEmptyPath to tell a triple known to have no path from a triple never stored, for which get
 * returns null.
 */
package x2;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches one LoadPath per data, resource and transcode class triple.
 */
public class ConnectionManager {
    private static final LoadPath<?, ?, ?> EMPTY_PATH;
    /**
     * Holds at most one spare key. getAndSet(null) hands it to one caller at a time, so two
     * threads never mutate the same instance.
     */
    private final AtomicReference<com.bumptech.glide.util.MultiClassKey> keyHolder;
    private final androidx.collection.ArrayMap<com.bumptech.glide.util.MultiClassKey, LoadPath<?, ?, ?>> pathCache;

    static {
        Class dataClass = Object.class;
        Class resourceClass = Object.class;
        Class transcodeClass = Object.class;
        // The sentinel is a single decode path with no decoders and a unit transcoder, typed on
        // Object for all three classes.
        List entries = Collections.singletonList(new DecodePath<>(dataClass, resourceClass, transcodeClass, Collections.emptyList(), new UnitTranscoder<>(), null));
        EMPTY_PATH = new LoadPath<>(dataClass, resourceClass, transcodeClass, entries, null);
    }

    public ConnectionManager() {
        this.pathCache = new androidx.collection.ArrayMap<>();
        this.keyHolder = new AtomicReference<>();
    }

    private com.bumptech.glide.util.MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        com.bumptech.glide.util.MultiClassKey key = this.keyHolder.getAndSet(null);
        if (key == null) {
            key = new com.bumptech.glide.util.MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        com.bumptech.glide.util.MultiClassKey obtainKey = obtainKey(dataClass, resourceClass, transcodeClass);
        LoadPath<Data, TResource, Transcode> decodePath;
        synchronized (this.pathCache) {
            decodePath = (LoadPath<Data, TResource, Transcode>) this.pathCache.get(obtainKey);
        }
        // The key is returned for reuse only after the lookup, because the map compared it against
        // stored keys while it still held these classes.
        this.keyHolder.set(obtainKey);
        return decodePath;
    }

    public boolean isEmptyPath(LoadPath<?, ?, ?> decodePath) {
        return EMPTY_PATH.equals(decodePath);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, LoadPath<?, ?, ?> decodePath) {
        synchronized (this.pathCache) {
            androidx.collection.ArrayMap<com.bumptech.glide.util.MultiClassKey, LoadPath<?, ?, ?>> simpleMap = this.pathCache;
            // Stored keys are fresh instances because the pooled key is mutated by later lookups,
            // which would alter the map's entry.
            com.bumptech.glide.util.MultiClassKey typeKey = new com.bumptech.glide.util.MultiClassKey(dataClass, resourceClass, transcodeClass);
            if (decodePath == null) {
                decodePath = EMPTY_PATH;
            }
            simpleMap.put(typeKey, decodePath);
        }
    }
}
