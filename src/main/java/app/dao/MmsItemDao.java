package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.MediaItem;

import java.util.List;

/**
 * Data access for {@link MediaItem} entries.
 */
public interface MmsItemDao {

    /**
     * An existing row clashing on a unique key is replaced.
     */
    void insert(MediaItem mediaItem);

    void clear();

    /**
     * Sorted by date_modified, highest first.
     */
    LiveData<List<MediaItem>> getAll();
}
