/*
 * Holds the contact a details screen shows in LiveData, so the screen's observer gets each newly
 * set contact.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.calls.Contact;

/**
 * The contact a details screen shows. Setting a contact tells the screen's observer, which then
 * redraws the rows that changed. Must be set from the main thread.
 */
public class ContactDetailsViewModel extends ViewModel {

    private final MutableLiveData<Contact> contact = new MutableLiveData<>();

    public void setContact(Contact contact) {
        // setValue notifies active observers right away, and those observing later get the latest
        // contact.
        this.contact.setValue(contact);
    }

    public LiveData<Contact> getContact() {
        return contact;
    }
}
