/*
 * Observable reads of organization contacts sorted by first name ascending, plus a single-contact
 * upsert and a full wipe. Each committed write makes an observed getAll re-run through Room's
 * invalidation tracking.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.calls.OrganizationContact;

import java.util.List;

/**
 * Data access for {@link OrganizationContact} entries.
 */
@Dao
public interface ContactDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(OrganizationContact contact);

    @Query("DELETE FROM contact_table")
    void clear();

    @Query("SELECT * FROM contact_table ORDER BY first_name ASC")
    LiveData<List<OrganizationContact>> getAll();

}
