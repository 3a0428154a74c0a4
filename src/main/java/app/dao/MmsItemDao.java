/*
 * Observable reads of media items with the largest date_modified first, plus a single-item upsert
 * and a full wipe. Committed writes make an observed getAll re-query through Room's table
 * invalidation.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.calls.MediaItem;

import java.util.List;

/**
 * Data access for {@link MediaItem} entries.
 */
@Dao
public interface MmsItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MediaItem mediaItem);

    @Query("DELETE FROM mms_item_table")
    void clear();

    @Query("SELECT * FROM mms_item_table ORDER BY date_modified DESC")
    LiveData<List<MediaItem>> getAll();
}
