/*
 * Shares one selected contact, as LiveData, between the screens of an activity.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.calls.Contact;

/**
 * The contact chosen for the call-record details page, shared by the screens of one activity:
 * the host sets it when it opens the page for a record. It starts out as no contact (null); with
 * none the page shows the contact found by the record's number.
 */
public class ContactViewModel extends ViewModel {

    /**
     * Starts with an explicit null, so observers get null at once rather than no value.
     */
    private final MutableLiveData<Contact> selectedContact = new MutableLiveData<>(null);

    public LiveData<Contact> getSelectedContact() {
        return selectedContact;
    }

    public void setSelectedContact(Contact contact) {
        // setValue works only on the main thread, so the host must call this from there.
        selectedContact.setValue(contact);
    }
}
