/*
 * Serves two layouts. When a contact is set, executeBindings draws a contact list row through
 * ContactRowBinder and ignores the details item. Otherwise it draws a details sheet row through
 * ContactDetailRowBinder. The contact fields are plain values: each setter invalidates, so setting
 * them one by one only requests rebinds, and one pending bind then draws them all. The details
 * item is observed in slot 0 like the other details binding.
 */
package app.databinding;

import android.content.Context;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.auth.PhoneFormatter;
import app.call.ContactDetailItem;
import app.calls.Contact;
import app.callhistory.ContactDetailsFragment;

/**
 * Binding for layout item_contact_details_bottom_sheet, a row of the contact details sheet: its
 * ContactDetailItem and the sheet's actions. A number row is reached through openMessages and
 * chatted with through openChat, both with the number stripped of its formatting. Written by hand
 * in the shape the data-binding compiler would generate; the row redraws when the item changes.
 * It is also the binding of layout item_contact, a contact list row (setContact and the setters
 * after it), drawn by ContactRowBinder.
 */
public class ContactItemBinding extends ViewDataBinding {

    private ContactDetailsFragment.ContactActions actions;
    private ContactDetailItem item;
    private boolean dirty = true;
    private Contact contact;
    /**
     * When null, ContactRowBinder falls back to the root view's context.
     */
    private Context context;
    private String filter = "";
    private boolean showAvatars;
    private boolean showHeader;
    private boolean selected;
    /**
     * Passed to the header and favourite helpers, which use it to decide what they show.
     */
    private int sortMode;

    public ContactItemBinding(DataBindingComponent component, View root) {
        super(component, root, 1);
        setRootTag(root);
    }

    public void setActions(ContactDetailsFragment.ContactActions actions) {
        this.actions = actions;
        invalidateAll();
    }

    public void setItem(ContactDetailItem item) {
        // Registering before the field is assigned moves the observer from the old item to the new
        // one.
        updateRegistration(0, item);
        this.item = item;
        invalidateAll();
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        invalidateAll();
    }

    public void setFilter(String filter) {
        this.filter = filter;
        invalidateAll();
    }

    /** Whether the row shows the chat-availability mark. */
    public void setShowAvatars(boolean showAvatars) {
        this.showAvatars = showAvatars;
        invalidateAll();
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        invalidateAll();
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        invalidateAll();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidateAll();
    }

    public void setContext(Context context) {
        this.context = context;
        invalidateAll();
    }

    /** The row's adapter position, kept as the row view's tag. */
    public void setPosition(int position) {
        // Writes the tag at once and does not invalidate, since no drawn value depends on it.
        getRoot().setTag(position);
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // The contact row takes precedence; a details item set alongside a contact is never drawn.
        if (contact != null) {
            ContactRowBinder.bind(getRoot(), contact, context, filter, showAvatars, showHeader, sortMode, selected);
            return;
        }
        final ContactDetailsFragment.ContactActions a = actions;
        ContactDetailRowBinder.bind(getRoot(), item, a == null ? null : new ContactDetailRowBinder.Actions() {
            @Override
            public void onAction(ContactDetailItem row) {
                // The same type codes as the other details binding: 1 email, 2 map, 3 website, 4
                // edit, 5 delete.
                switch (row.getType()) {
                    case 1:
                        a.sendEmail(row.getValue());
                        break;
                    case 2:
                        a.openMap(row.getValue());
                        break;
                    case 3:
                        a.openWebsite(row.getValue());
                        break;
                    case 4:
                        a.editContact();
                        break;
                    case 5:
                        a.promptDelete();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCall(ContactDetailItem row) {
                // Row clicks on a callable number go to openMessages, and chat-icon clicks go to
                // openChat, each with the normalized number.
                a.openMessages(PhoneFormatter.normalize(row.getValue()));
            }

            @Override
            public void onChat(ContactDetailItem row) {
                a.openChat(PhoneFormatter.normalize(row.getValue()));
            }
        });
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A change on the observed details item marks the row dirty; contact rows have nothing
        // observed.
        dirty = true;
        return true;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
