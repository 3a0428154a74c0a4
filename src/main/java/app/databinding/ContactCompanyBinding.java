/*
 * Draws one contact details row from an observed ContactDetailItem. The item is registered in
 * observation slot 0, so any change to it marks the row dirty and rebinds it. executeBindings
 * hands the drawing to ContactDetailRowBinder, together with an adapter that turns row clicks into
 * calls on the screen's actions. With no actions, the adapter is null, so the chat icon is hidden
 * and the row is not clickable.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.auth.PhoneFormatter;
import app.call.ContactDetailItem;
import app.callhistory.ContactDetailsFragment2;

/**
 * Binding for layout item_contact_details, a row of the contact details screen: its
 * ContactDetailItem and the screen's actions. A number row is dialled through dialNumber and
 * chatted with through callNumber (which opens the conversation), both with the number stripped
 * of its formatting. Written by hand in the shape the data-binding compiler would generate; the
 * row redraws when the item changes.
 */
public class ContactCompanyBinding extends ViewDataBinding {

    private ContactDetailsFragment2.ContactDetailsActions actions;
    private ContactDetailItem item;
    private boolean dirty = true;

    public ContactCompanyBinding(DataBindingComponent component, View root) {
        // One observed slot, matching the updateRegistration(0, …) call in setItem.
        super(component, root, 1);
        setRootTag(root);
    }

    public void setActions(ContactDetailsFragment2.ContactDetailsActions actions) {
        this.actions = actions;
        invalidateAll();
    }

    public void setItem(ContactDetailItem item) {
        // Registering before the field is assigned moves the observer from the old item to the new
        // one; a null item just drops it.
        updateRegistration(0, item);
        this.item = item;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        final ContactDetailsFragment2.ContactDetailsActions a = actions;
        ContactDetailRowBinder.bind(getRoot(), item, a == null ? null : new ContactDetailRowBinder.Actions() {
            @Override
            public void onAction(ContactDetailItem row) {
                // Type codes map 1 to email, 2 to map, 3 to website, 4 to edit and 5 to delete;
                // any other type does nothing.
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
                // The value is normalized first; for example, a formatted number loses its
                // formatting before dialNumber receives it.
                a.dialNumber(PhoneFormatter.normalize(row.getValue()));
            }

            @Override
            public void onChat(ContactDetailItem row) {
                a.callNumber(PhoneFormatter.normalize(row.getValue()));
            }
        });
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change on the observed item marks the row dirty, and returning true asks for a
        // rebind.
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
