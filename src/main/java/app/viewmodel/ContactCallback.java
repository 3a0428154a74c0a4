/*
 * Keeps the contacts tab's lists and choices in LiveData that the tab observes. Server, shared and
 * saved lists arrive together through updateContacts. Phone contacts arrive one at a time through
 * onResult, and the tab hands its chosen phone list back through savePhoneContacts. Any change to
 * a source list calls rebuild, which reassembles the all and residential lists from the current
 * values. Writes made on the main thread take effect at once; writes from other threads are
 * posted.
 */
package app.viewmodel;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.calls.Contact;
import app.calls.OrganizationContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The contacts tab's lists, kept for the activity: the directory (server), shared, saved (own)
 * and phone contacts, and the two combined lists built from them (all sources, and residential:
 * phone plus saved). Also keeps the picked contact type and the scroll position per type. The
 * phone scan reports each device contact here as it is read.
 */
public class ContactCallback extends AndroidViewModel {
    private final MutableLiveData<ArrayList<Contact>> phone = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> server = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> shared = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> saved = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> all = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Contact>> residential = new MutableLiveData<>();
    private final MutableLiveData<Integer> type = new MutableLiveData<>();
    private final MutableLiveData<Map<Integer, Integer>> positions = new MutableLiveData<>();
    /** The phone contacts the tab last took, used in the combined lists. */
    private ArrayList<Contact> phoneCache = new ArrayList<>();

    public ContactCallback(@NonNull Application application) {
        super(application);
    }

    public LiveData<ArrayList<Contact>> phoneContacts() {
        return phone;
    }

    public LiveData<ArrayList<Contact>> serverContacts() {
        return server;
    }

    public LiveData<ArrayList<Contact>> sharedContacts() {
        return shared;
    }

    public LiveData<ArrayList<Contact>> savedContacts() {
        return saved;
    }

    public LiveData<ArrayList<Contact>> allContacts() {
        return all;
    }

    public LiveData<ArrayList<Contact>> residentialContacts() {
        return residential;
    }

    public LiveData<Integer> contactType() {
        return type;
    }

    public LiveData<Map<Integer, Integer>> scrollPositions() {
        return positions;
    }

    /**
     * One device contact read by the phone scan (on the scan's thread). The scan adds each contact
     * to OrganizationContact.contacts after this call, so the list so far plus this one is posted.
     */
    public void onResult(OrganizationContact contact) {
        // Copies the static list so the posted value is not the list the scan keeps growing. The
        // contains check, which uses equals, stops the new contact from being counted twice. For
        // example, with 3 contacts read so far, 4 are posted.
        ArrayList<Contact> list = new ArrayList<>(OrganizationContact.contacts);
        if (!list.contains(contact)) {
            list.add(contact);
        }
        // postValue because this runs on the scan's thread; LiveData may merge quick posts and
        // deliver only the latest.
        phone.postValue(list);
    }

    public void saveScrollPositions(Map<Integer, Integer> scrollPositions) {
        set(positions, new HashMap<>(scrollPositions));
    }

    public void savePhoneContactsType(int contactType) {
        set(type, contactType);
    }

    /** Keeps the phone contacts the tab shows for the combined lists. */
    public void savePhoneContacts(ArrayList<Contact> contacts) {
        // The lock guards phoneCache, which the main thread and clearPhoneContacts on other
        // threads both replace.
        synchronized (this) {
            phoneCache = new ArrayList<>(contacts);
        }
        rebuild();
    }

    /** Forgets the phone contacts (permission withdrawn); may run off the main thread. */
    public void clearPhoneContacts() {
        synchronized (this) {
            phoneCache = new ArrayList<>();
        }
        set(phone, new ArrayList<>());
        rebuild();
    }

    /** Takes a finished load of the platform's lists and rebuilds the combined ones. */
    public void updateContacts(ArrayList<Contact> serverList, ArrayList<Contact> sharedList, ArrayList<Contact> savedList) {
        set(server, serverList);
        set(shared, sharedList);
        set(saved, savedList);
        rebuild();
    }

    private void rebuild() {
        ArrayList<Contact> phoneList;
        // Only the reference is read under the lock; a stored list is replaced whole and never
        // changed in place, so it is read safely afterward.
        synchronized (this) {
            phoneList = phoneCache;
        }
        // The lists are concatenated in a fixed order: server, saved, shared, phone. Duplicates
        // are not merged. For example, 2 server, 1 saved, 0 shared and 3 phone contacts give 6 in
        // all and 4 in residential.
        ArrayList<Contact> everyone = new ArrayList<>();
        addAll(everyone, server.getValue());
        addAll(everyone, saved.getValue());
        addAll(everyone, shared.getValue());
        addAll(everyone, phoneList);
        // Residential lists phone contacts first, then saved ones.
        ArrayList<Contact> resi = new ArrayList<>(phoneList);
        addAll(resi, saved.getValue());
        set(all, everyone);
        set(residential, resi);
    }

    private static void addAll(ArrayList<Contact> to, ArrayList<Contact> from) {
        // A source that has never been loaded is still null and adds nothing.
        if (from != null) {
            to.addAll(from);
        }
    }

    /** Right away on the main thread (callers read the value back at once), posted otherwise. */
    private static <T> void set(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }
}
