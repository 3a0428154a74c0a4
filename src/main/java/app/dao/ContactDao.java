package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.OrganizationContact;

import java.util.List;

/**
 * Data access for {@link OrganizationContact} entries.
 */
public interface ContactDao {

    /**
     * An existing row clashing on a unique key is replaced.
     */
    void insert(OrganizationContact contact);

    void clear();

    /**
     * Sorted by first_name ascending.
     */
    LiveData<List<OrganizationContact>> getAll();

}
