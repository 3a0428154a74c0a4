/*
 * Shows one contact's details in a full-height, non-draggable bottom sheet and turns taps on its
 * rows into calls, messages, email, map, browser, chat, edit and delete actions. onCreate reads
 * the "is_phone_contact" argument and loads the contact. onCreateView then fills separate
 * LinearLayouts with data-bound ContactDetailItem rows for numbers, emails, addresses, websites,
 * company, edit and delete, and every row shares one ContactActions handler. The flags
 * firstNumberIconShown, firstEmailIconShown and firstAddressIconShown decide which row opens each
 * section with an icon. onResume reloads the contact when the static contactsChanged flag is set,
 * then patches existing rows through hasContactChanged and refreshItems. A window focus listener
 * passes focus changes to LinphoneService and is removed on pause, dismiss and destroy.
 */
package app.callhistory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.yokonetworks.yokomobile.R;

import app.call.ContactDetailItem;
import app.call.ContactDetailsCallbacks;
import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.OrganizationContact;
import app.calls.UserSession;
import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;
import app.api.ApiManager;
import app.util.AppLog;
import app.voicemail.CallHistoryFragment;
import app.core.CoreManager;
import app.viewmodel.ContactDetailsViewModel;
import app.databinding.ContactCompanyBinding;
import app.databinding.ContactItemBinding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;

/**
 * Implements ContactDetailsCallbacks so that ContactActions, which holds this fragment as its
 * listener, can ask the sheet to close through onDismissRequested.
 */
public class ContactDetailsFragment extends BottomSheetDialogFragment implements ContactDetailsCallbacks {
    private View rootView;
    private LinearLayout numberLayout;
    private LinearLayout emailLayout;
    private ViewGroup container;
    /**
     * The contact being shown. It is an Account when isEditable is true and is cast to
     * OrganizationContact for the address, website and company rows when it is false.
     */
    private Contact contact;
    /**
     * Each row field holds the ContactDetailItem bound into its row view, so setting a value or
     * label on it later updates the visible row without inflating it again.
     */
    private ContactDetailItem extensionItem;
    private ContactDetailItem workNumberItem;
    private ContactDetailItem cellNumberItem;
    private ContactDetailItem homeNumberItem;
    /**
     * Collects every row built by addCustomNumbers so that the update paths can hide them as a
     * group; rows are added here and hidden later, not removed.
     */
    private ArrayList<ContactDetailItem> customNumberItems = new ArrayList<>();
    private ContactDetailItem emailItem;
    private ContactDetailItem workAddressItem;
    private ContactDetailItem homeAddressItem;
    private ContactDetailItem websiteItem;
    private ContactDetailItem companyItem;
    private ContactDetailItem editItem;
    private ContactDetailItem deleteItem;
    private FloatingActionButton favoriteButton;
    private ContactDetailsViewModel viewModel;
    /**
     * Read from the "is_phone_contact" argument; loadContact sets isEditable to its negation, and
     * that choice decides which rows and which FAB state the sheet gets.
     */
    private boolean isPhoneContact;
    /**
     * Static, so other code can set it while this sheet is in the background; onResume reloads the
     * contact when it is true and then resets it to false.
     */
    public static boolean contactsChanged;
    private boolean isEditable;
    /**
     * Each of these three flags is true once a row in its section has received the section icon
     * and start marker; the next row in the same section is built without an icon.
     */
    private boolean firstNumberIconShown;
    private boolean firstEmailIconShown;
    private boolean firstAddressIconShown;
    /**
     * Set in onResume and handed out by getInstance, so it points at the fragment that resumed
     * most recently.
     */
    private static ContactDetailsFragment instance;
    private ContactActions actions;
    private SharedPreferences preferences;
    private Toolbar toolbar;

    /**
     * The same listener object is added and removed everywhere, so removal by reference finds the
     * registration that was made earlier.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            AppLog.debug("ContactDetailsFragment", "hasFocus: "+hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    /**
     * Bound into every row binding through setActions, so the row layouts call these methods when
     * tapped; the listener is the fragment that created it.
     */
    public class ContactActions {
        final ContactDetailsCallbacks listener;

        public ContactActions(Context context, ContactDetailsCallbacks listener) {
            this.listener = listener;
        }

        /**
         * Passes the number as both the address and the display name of the conversation, then
         * asks the listener to dismiss the sheet so the conversation is not covered by it.
         */
        public void openMessages(String contactNumber) {

            CoreManager.getInstance().openConversation(contactNumber,contactNumber,false);

            if (listener!= null) {
                listener.onDismissRequested();
            }
        }

        /**
         * Builds a confirmation dialog from the custom_alert_dialog layout; the window background
         * is made transparent so only the layout's own background shows around the content.
         */
        public void promptDelete() {
            AppLog.error("ContactDetailsFragment","Prompting to Delete Contact");

            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_alert_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView)dialog.findViewById(R.id.dialog_title)).setText(R.string.delete_contact);
            ((TextView)dialog.findViewById(R.id.dialog_message)).setText(R.string.delete_contact_message);
            ((TextView)dialog.findViewById(R.id.dialog_accept)).setText(R.string.delete);

            ((TextView)dialog.findViewById(R.id.dialog_accept)).setOnClickListener(view -> deleteContact(dialog, view));
            ((TextView)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(view -> dismissDialog(dialog,view));

            dialog.show();

        }

        /**
         * Takes the clicked view only to match the shape of the click lambda; it just closes the
         * dialog.
         */
        private static void dismissDialog(Dialog dialog,View v) {
            dialog.dismiss();
        }

        /**
         * Closes the dialog and hides the FAB at once, while the list removal and sync run later
         * on LinphoneActivity.executor off the main thread.
         */
        private void deleteContact(Dialog dialog, View view) {

            Runnable contactRunnable = new Runnable() {
                @Override
                public void run() {
                    // The contact is removed from all three shared Account lists before the sync,
                    // so each of them stops listing it.
                    Account.contacts.remove(contact);
                    Account.myContacts.remove(contact);
                    Account.favorites.remove(contact);

                    // The cast to Account holds because the delete row exists only when isEditable
                    // is true, and in that case loadContact took the argument as an Account.
                    Account.syncContact(getContext(), "delete", (Account) contact,"notUpdating");
                    // The call history list is rebuilt only when its fragment instance currently
                    // exists.
                    if (CallHistoryFragment.instance != null) {
                        CallHistoryFragment.instance.resetCallHistory();
                    }
                    // The background task can finish after the fragment has been detached, so the
                    // activity is checked for null; the message and back navigation are posted to
                    // the UI thread because view work must run there.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.contact_deleted),0);
                            getActivity().onBackPressed();
                        });
                    }
                }
            };

            LinphoneActivity.executor.submit(contactRunnable);

            favoriteButton.setVisibility(View.GONE);

            dialog.dismiss();
        }

        /**
         * Hides the FAB, which lives in the activity layout, because a new LinphoneActivity covers
         * this sheet.
         */
        public void editContact() {

            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }

            AppLog.debug("ContactDetailsFragment","Editing Contact");

            // Sets CallActivity.openedFromCall and launches LinphoneActivity with action
            // "edit_contact_from_call", carrying the serialized contact and its primary label as
            // extras.
            CallActivity.openedFromCall = true;
            Intent mainActivity = new Intent(getContext(), LinphoneActivity.class);
            mainActivity.setAction("edit_contact_from_call");
            mainActivity.putExtra("contact", (Serializable) contact);
            mainActivity.putExtra("contact_number", contact.getPrimaryLabel());
            mainActivity.putExtra("Is valid contact",true);
            startActivity(mainActivity);

        }

        /**
         * Uri.fromParts puts the address in the scheme-specific part of a mailto URI, and
         * ACTION_SENDTO with a mailto URI is answered by email apps.
         */
        public void sendEmail(String emailAddress) {

            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",emailAddress,null));
            startActivity(mailIntent);

        }

        /**
         * Builds a geo:0,0?q= query URI from the address text, and setPackage limits the intent to
         * the Google Maps app.
         */
        public void openMap(String address) {

            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("geo:0,0?q=" + address));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);

        }

        public void openWebsite(String website) {

            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            String url = website;

            if (!url.startsWith("www.") && !url.startsWith("http://") && !url.startsWith("https://")) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                } else {
                    url = "http://www." + url;
                }
            } else if (url.startsWith("www.")) {
                // a bare host has no scheme that a browser could open
                url = "http://" + url;
            }

            // The browser intent is built from the adjusted url, not from the raw website value.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        /**
         * Inside LinphoneActivity the chat opens directly with a session id from createSessionId;
         * from any other host activity, LinphoneActivity is started with the
         * "display_chat_from_call" extra and CallActivity.openedFromCall is set.
         */
        public void openChat(String addr) {
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.GONE);
            }
            if (getActivity() != null && getActivity() instanceof LinphoneActivity) {
                ((LinphoneActivity)getActivity()).openChat(addr,null, createSessionId(addr));
            } else {
                CallActivity.openedFromCall = true;
                Intent mainActivity = new Intent(getContext(), LinphoneActivity.class);
                mainActivity.putExtra("display_chat_from_call",addr);
                startActivity(mainActivity);
            }
        }

    }

    /**
     * Adds a row after the view already exists, for the update paths: 1 selects the work number, 2
     * the cell number and 3 the home number; any other value adds nothing. It uses
     * getLayoutInflater because no inflater is passed in.
     */
    private void addNumberItem(int number) {
        ContactItemBinding binding;
        switch (number) {
            case 1:
                // A row is built only for a non-empty number, and the field is reassigned to the
                // new item, so later value updates in updateNumbers reach the newest row.
                if (!"".equals(contact.getWorkNumber())) {
                    binding = (ContactItemBinding) DataBindingUtil.inflate(getLayoutInflater(),R.layout.item_contact_details_bottom_sheet,container, false);
                    binding.setActions(actions);
                    workNumberItem = new ContactDetailItem();
                    workNumberItem.setCallable(true);
                    if (UserSession.isChatEnabled(getContext())){
                        workNumberItem.setMessageable(true);
                    }
                    // Only the first number row of the sheet gets the call icon and the section
                    // start marker; the flag is shared with every other number builder.
                    if (!firstNumberIconShown) {
                        firstNumberIconShown = true;
                        workNumberItem.setIconVisible(true);
                        workNumberItem.setSectionStart(true);
                        workNumberItem.setIcon(R.drawable.ic_call_white_36dp);
                    }
                    workNumberItem.setValue(PhoneFormatter.format(contact.getWorkNumber()));
                    workNumberItem.setLabel(getResources().getString(R.string.work_number));
                    binding.setItem(workNumberItem);
                    // New rows are appended to the end of numberLayout, after whatever rows it
                    // already holds.
                    numberLayout.addView(binding.getRoot());
                }
                break;
            case 2:
                if (!"".equals(contact.getCellNumber())) {
                    binding = (ContactItemBinding) DataBindingUtil.inflate(getLayoutInflater(),R.layout.item_contact_details_bottom_sheet,container, false);
                    cellNumberItem = new ContactDetailItem();
                    binding.setActions(actions);
                    cellNumberItem.setCallable(true);
                    if (UserSession.isChatEnabled(getContext())){
                        cellNumberItem.setMessageable(true);
                    }
                    if (!firstNumberIconShown) {
                        firstNumberIconShown = true;
                        cellNumberItem.setIconVisible(true);
                        cellNumberItem.setSectionStart(true);
                        cellNumberItem.setIcon(R.drawable.ic_call_white_36dp);
                    }
                    cellNumberItem.setValue(PhoneFormatter.format(contact.getCellNumber()));
                    cellNumberItem.setLabel(getResources().getString(R.string.cell_number));
                    binding.setItem(cellNumberItem);
                    numberLayout.addView(binding.getRoot());
                }
                break;
            case 3:
                if (!"".equals(contact.getHomeNumber())) {
                    binding = (ContactItemBinding) DataBindingUtil.inflate(getLayoutInflater(),R.layout.item_contact_details_bottom_sheet,container, false);
                    homeNumberItem = new ContactDetailItem();
                    binding.setActions(actions);
                    homeNumberItem.setCallable(true);
                    if (UserSession.isChatEnabled(getContext())){
                        homeNumberItem.setMessageable(true);
                    }
                    if (!firstNumberIconShown) {
                        firstNumberIconShown = true;
                        homeNumberItem.setIconVisible(true);
                        homeNumberItem.setSectionStart(true);
                        homeNumberItem.setIcon(R.drawable.ic_call_white_36dp);
                    }
                    homeNumberItem.setValue(PhoneFormatter.format(contact.getHomeNumber()));
                    homeNumberItem.setLabel(getResources().getString(R.string.home_number));
                    binding.setItem(homeNumberItem);
                    numberLayout.addView(binding.getRoot());
                }
                break;

        }
    }

    /**
     * Builds the extension row; onCreateView calls it first among the number builders, so a
     * non-empty extension takes the call icon.
     */
    private void addExtensionItem(LayoutInflater inflater) {
        ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);
        extensionItem = new ContactDetailItem();
        extensionItem.setCallable(true);
        if (UserSession.isChatEnabled(getContext())){
            extensionItem.setMessageable(true);
        }
        if (!firstNumberIconShown) {
            firstNumberIconShown = true;
            extensionItem.setIconVisible(true);
            extensionItem.setSectionStart(true);
            extensionItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        extensionItem.setValue(PhoneFormatter.format(contact.getExtension()));
        extensionItem.setLabel(getResources().getString(R.string.extension));

        // A negative sortRank leaves the extension type and status hidden. Otherwise 0 maps to
        // type 0, 2 to type 2 and every other value to type 1, so a sortRank of 5 shows type 1.
        if (contact.sortRank >= 0) {
            switch (contact.sortRank) {
                case 0:
                    extensionItem.setExtensionType(0);
                    break;
                case 2:
                    extensionItem.setExtensionType(2);
                    break;
                default:
                    extensionItem.setExtensionType(1);
                    break;
            }
            extensionItem.setExtensionTypeVisible(true);
            extensionItem.setStatusVisible(true);
        }
        // A starred contact shows its presence as available; for an unstarred one the presence
        // view is left hidden.
        if (contact.isStarred(getContext())) {
            extensionItem.setAvailable(true);
            extensionItem.setPresenceVisible(true);
        }

        binding.setItem(extensionItem);
        numberLayout.addView(binding.getRoot());
    }

    /**
     * Same row as addNumberItem case 1, but it uses the inflater from onCreateView and leaves the
     * empty check to its caller.
     */
    private void addWorkNumberItem(LayoutInflater inflater) {
        ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);
        workNumberItem = new ContactDetailItem();
        workNumberItem.setCallable(true);
        if (UserSession.isChatEnabled(getContext())) {
            workNumberItem.setMessageable(true);
        }
        if (!firstNumberIconShown) {
            firstNumberIconShown = true;
            workNumberItem.setIconVisible(true);
            workNumberItem.setSectionStart(true);
            workNumberItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        workNumberItem.setValue(PhoneFormatter.format(contact.getWorkNumber()));
        workNumberItem.setLabel(getResources().getString(R.string.work_number));
        binding.setItem(workNumberItem);
        numberLayout.addView(binding.getRoot());
    }

    /**
     * Builds the cell number row with the same rules as the work number row; its caller checks
     * that the number is non-empty.
     */
    private void addCellNumberItem(LayoutInflater inflater) {
        ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        cellNumberItem = new ContactDetailItem();
        binding.setActions(actions);
        cellNumberItem.setCallable(true);
        if (UserSession.isChatEnabled(getContext())){
            cellNumberItem.setMessageable(true);
        }
        if (!firstNumberIconShown) {
            firstNumberIconShown = true;
            cellNumberItem.setIconVisible(true);
            cellNumberItem.setSectionStart(true);
            cellNumberItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        cellNumberItem.setValue(PhoneFormatter.format(contact.getCellNumber()));
        cellNumberItem.setLabel(getResources().getString(R.string.cell_number));
        binding.setItem(cellNumberItem);
        numberLayout.addView(binding.getRoot());
    }

    /**
     * Builds the home number row with the same rules; its caller checks that the number is
     * non-empty.
     */
    private void addHomeNumberItem(LayoutInflater inflater) {
        ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        homeNumberItem = new ContactDetailItem();
        binding.setActions(actions);
        homeNumberItem.setCallable(true);
        if (UserSession.isChatEnabled(getContext())){
            homeNumberItem.setMessageable(true);
        }
        if (!firstNumberIconShown) {
            firstNumberIconShown = true;
            homeNumberItem.setIconVisible(true);
            homeNumberItem.setSectionStart(true);
            homeNumberItem.setIcon(R.drawable.ic_call_white_36dp);
        }
        homeNumberItem.setValue(PhoneFormatter.format(contact.getHomeNumber()));
        homeNumberItem.setLabel(getResources().getString(R.string.home_number));
        binding.setItem(homeNumberItem);
        numberLayout.addView(binding.getRoot());
    }

    // Entries are stored as "label:number" pairs separated by ';'
    private void addCustomNumbers(LayoutInflater inflater) {
        // The entries are read from contact.displayName. Each entry must contain ':' because it is
        // split at the first one; for "Desk:5551234;:789" this yields "Desk" with 5551234 and an
        // empty label with 789.
        ArrayList<String> numbers = new ArrayList<>(Arrays.asList(contact.displayName.split(";")));

        for (String string : numbers) {
            String label = string.substring(0, string.indexOf(":"));
            String number = string.substring(string.indexOf(":") + 1);

            // An entry with nothing after ':' produces no row.
            if (number.equals("")) {
                continue;
            }

            // A missing label, or the literal text "null", is replaced by the default contact
            // label, so "null:123" is shown under that default.
            if (label.equals("") || label.equals("null")) {
                label = getString(R.string.default_contact_label);
            }

            ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
            ContactDetailItem contactItem = new ContactDetailItem();
            binding.setActions(actions);
            contactItem.setCallable(true);
            if (UserSession.isChatEnabled(getContext())) {
                contactItem.setMessageable(true);
            }
            if (!firstNumberIconShown) {
                firstNumberIconShown = true;
                contactItem.setIconVisible(true);
                contactItem.setSectionStart(true);
                contactItem.setIcon(R.drawable.ic_call_white_36dp);
            }
            contactItem.setValue(PhoneFormatter.format(number));
            contactItem.setLabel(label);

            binding.setItem(contactItem);
            // Kept in customNumberItems so that hasContactChanged and updateNumbers can hide these
            // rows later.
            customNumberItems.add(contactItem);
            numberLayout.addView(binding.getRoot());
        }
    }

    /**
     * Adds one row per entry in contact.emails, marked type 1 and actionable, with the mail icon
     * on the first row only.
     */
    private void addEmailItems(LayoutInflater inflater) {
        for (int i = 0; i < contact.emails.size(); i++) {
            ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
            emailItem = new ContactDetailItem();
            binding.setActions(actions);
            emailItem.setType(1);
            emailItem.setActionable(true);
            binding.setActions(actions);
            if (!firstEmailIconShown) {
                firstEmailIconShown = true;

                emailItem.setIconVisible(true);
                emailItem.setSectionStart(true);
                emailItem.setIcon(R.drawable.baseline_email_white_36);
            }
            // An empty entry still adds a row, but a hidden one. The divider is set again on each
            // pass, so the last entry decides it: a list ending in an empty entry leaves the
            // divider invisible even when earlier entries have text.
            if (contact.emails.get(i).equals("")) {
                emailItem.setVisible(false);
                rootView.findViewById(R.id.email_layout_line).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
                emailItem.setValue(contact.emails.get(i));
                emailItem.setLabel(getResources().getString(R.string.email));
            }
            binding.setItem(emailItem);
            emailLayout.addView(binding.getRoot());
        }
    }

    /**
     * Casts the contact to OrganizationContact, which holds because onCreateView calls this only
     * when isEditable is false, meaning the contact came from findOrganizationContact.
     */
    private void addWorkAddressItem(LayoutInflater inflater, LinearLayout addressLayout) {
        ContactItemBinding binding;
        workAddressItem = new ContactDetailItem();
        binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);
        workAddressItem.setActionable(true);
        workAddressItem.setType(2);
        // The first address row also reveals the address divider and carries the place icon; a
        // home address row built after it gets neither.
        if (!firstAddressIconShown) {
            firstAddressIconShown = true;
            rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);

            workAddressItem.setIconVisible(true);
            workAddressItem.setSectionStart(true);
            workAddressItem.setIcon(R.drawable.baseline_place_white_36);
        }
        workAddressItem.setValue(((OrganizationContact) contact).getWorkAddress());
        workAddressItem.setLabel(getResources().getString(R.string.work_address));
        binding.setItem(workAddressItem);
        addressLayout.addView(binding.getRoot());
    }

    /**
     * Builds the home address row in the same way as the work address row, sharing
     * firstAddressIconShown with it so that only one of the two gets the icon.
     */
    private void addHomeAddressItem(LayoutInflater inflater, LinearLayout addressLayout) {
        ContactItemBinding binding;
        homeAddressItem = new ContactDetailItem();
        binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setActions(actions);
        homeAddressItem.setType(2);
        if (!firstAddressIconShown) {
            firstAddressIconShown = true;
            rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);

            homeAddressItem.setIconVisible(true);
            homeAddressItem.setSectionStart(true);
            homeAddressItem.setIcon(R.drawable.baseline_place_white_36);
        }
        homeAddressItem.setValue(((OrganizationContact) contact).getHomeAddress());
        homeAddressItem.setLabel(getResources().getString(R.string.home_address));
        binding.setItem(homeAddressItem);
        addressLayout.addView(binding.getRoot());
    }

    /**
     * Adds one type 3 row per website, with no section icon; the web divider is made visible on
     * each pass of the loop.
     */
    private void addWebsiteItems(LayoutInflater inflater, LinearLayout websiteLayout) {
        ContactItemBinding binding;
        for (int i = 0; i < ((OrganizationContact) contact).websites.size(); i++) {
            rootView.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);
            websiteItem = new ContactDetailItem();
            binding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
            binding.setActions(actions);
            websiteItem.setActionable(true);
            websiteItem.setType(3);
            websiteItem.setValue(((OrganizationContact) contact).websites.get(i));
            websiteItem.setLabel(getResources().getString(R.string.any_website));
            binding.setItem(websiteItem);
            websiteLayout.addView(binding.getRoot());
        }

    }

    /**
     * Builds the company row without binding actions, so it only displays the company name. Its
     * label is the company title when that title is non-empty and the generic company name string
     * when it is empty.
     */
    private void addCompanyItem(LayoutInflater inflater, LinearLayout companyLayout) {
        rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        companyItem = new ContactDetailItem();
        ContactItemBinding contactCompanyBinding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        companyItem.setValue(((OrganizationContact)contact).getCompanyName());
        if (!"".equals(((OrganizationContact)contact).getCompanyTitle())) {
            companyItem.setLabel(((OrganizationContact)contact).getCompanyTitle());
        } else {
            companyItem.setLabel(getResources().getString(R.string.company_name));
        }

        contactCompanyBinding.setItem(companyItem);
        companyLayout.addView(contactCompanyBinding.getRoot());
    }

    /**
     * Always starts its own section with the edit icon; the row shows the edit-contact text as its
     * value and the contact's display name as its label.
     */
    private void addEditItem(LayoutInflater inflater, LinearLayout extrasLayout) {
        editItem = new ContactDetailItem();
        ContactItemBinding contactItemBinding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        contactItemBinding.setActions(actions);
        editItem.setActionable(true);
        editItem.setType(4);
        rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        editItem.setIconVisible(true);
        editItem.setSectionStart(true);
        editItem.setIcon(R.drawable.baseline_edit_white_36);
        editItem.setValue(getResources().getString(R.string.edit_contact));
        editItem.setLabel(contact.getDisplayName(getContext()));
        contactItemBinding.setItem(editItem);
        extrasLayout.addView(contactItemBinding.getRoot());

    }

    /**
     * Same shape as the edit row, with type 5 and the delete icon; it also reveals the delete
     * divider.
     */
    private void addDeleteItem(LayoutInflater inflater, LinearLayout extrasLayout) {
        deleteItem = new ContactDetailItem();
        ContactItemBinding contactItemBinding = (ContactItemBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details_bottom_sheet, container, false);
        contactItemBinding.setActions(actions);
        deleteItem.setActionable(true);
        deleteItem.setType(5);
        rootView.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
        deleteItem.setIconVisible(true);
        deleteItem.setSectionStart(true);
        deleteItem.setIcon(R.drawable.baseline_delete_white_36);
        deleteItem.setValue(getResources().getString(R.string.delete_contact));
        deleteItem.setLabel(contact.getDisplayName(getContext()));
        contactItemBinding.setItem(deleteItem);
        extrasLayout.addView(contactItemBinding.getRoot());

    }

    /**
     * Returns false when either contact is null, and true at the first field that differs among
     * extension, work, cell and home numbers, email count, each email and display name. A field
     * that is null on either side is skipped. Equal display names lead into the block that
     * reconciles number rows, and the method then returns false.
     */
    private boolean hasContactChanged(Contact oldContact, Contact newContact) {

        if (oldContact == null) {
            return false;
        } else if (newContact == null) {
            return false;
        } else if (oldContact.getExtension() != null && newContact.getExtension() != null && !oldContact.getExtension().equals(newContact.getExtension())) {
            return true;
        } else if (oldContact.getWorkNumber() != null && newContact.getWorkNumber() != null && !oldContact.getWorkNumber().equals(newContact.getWorkNumber())) {
            return true;
        } else if (oldContact.getCellNumber() != null && newContact.getCellNumber() != null && !oldContact.getCellNumber().equals(newContact.getCellNumber())) {
            return true;
        } else if (oldContact.getHomeNumber() != null && newContact.getHomeNumber() != null && !oldContact.getHomeNumber().equals(newContact.getHomeNumber())) {
            return true;
        } else if (oldContact.emails.size() != newContact.emails.size()) {
            return true;
        }

        // Emails are compared by position, so the same addresses in a different order count as a
        // change.
        for (int i = 0; i < newContact.getEmails().size(); i++) {
            if (oldContact.getEmails().get(i) != null && newContact.getEmails().get(i) != null && !oldContact.getEmails().get(i).equals(newContact.getEmails().get(i))) {
                return true;
            }
        }

        if (oldContact.getDisplayName(getContext()) != null && newContact.getDisplayName(getContext()) != null) {
            if (!oldContact.getDisplayName(getContext()).equals(newContact.getDisplayName(getContext()))) {
                return true;
            }
            // Reached only when the display names match; it adds rows for numbers that were empty
            // and now have a value, and hides rows whose numbers became empty. This block does not
            // add a row for a newly filled work number.
            if (oldContact.getCellNumber().equals("") && !newContact.getCellNumber().equals("")) {
                addNumberItem(2);
            }

            if (oldContact.getHomeNumber().equals("") && !newContact.getHomeNumber().equals("")) {
                addNumberItem(3);
            }

            if (!oldContact.getWorkNumber().equals("") && newContact.getWorkNumber().equals("")) {
                hideItem(workNumberItem);
            }

            if (!oldContact.getCellNumber().equals("") && newContact.getCellNumber().equals("")) {
                hideItem(cellNumberItem);
            }

            if (!oldContact.getHomeNumber().equals("") && newContact.getHomeNumber().equals("")) {
                hideItem(homeNumberItem);
            }

            // Custom number rows are hidden as a group when both contacts are OrganizationContact
            // and their customNumbers differ.
            if (oldContact instanceof OrganizationContact &&
                    newContact instanceof OrganizationContact &&
                    !((OrganizationContact) oldContact).customNumbers.equals(((OrganizationContact) newContact).customNumbers)) {
                for (ContactDetailItem item : customNumberItems) {
                    hideItem(item);
                }
            }
        }

        return false;

    }

    /**
     * Tolerates null because a row field stays null when its number was empty and the row was
     * never built.
     */
    private void hideItem(ContactDetailItem itemToHide) {
        if (itemToHide != null) {
            itemToHide.setVisible(false);
        }
    }

    /**
     * Labels first, then number rows, then the email section, which is rebuilt from scratch.
     */
    private void refreshItems(Contact oldValue) {
        updateNameLabels();
        updateNumbers(oldValue);
        updateEmails(oldValue);
    }

    /**
     * The delete row exists only when isEditable is true and sortRank is -1, so the label is
     * refreshed only under that same condition.
     */
    private void updateNameLabels() {
        if (contact != null) {
            if (isEditable && contact.sortRank == -1) {
                if (deleteItem != null && deleteItem != null) {
                    deleteItem.setLabel(contact.getDisplayName(getContext()));
                }
            }

            if (editItem != null) {
                editItem.setLabel(contact.getDisplayName(getContext()));
            }

        }
    }

    private void updateNumbers(Contact oldValue) {
        // Runs only when the contact differs. Rows for numbers that became empty are hidden, not
        // removed, so their views stay in numberLayout. Custom number rows are hidden but not
        // rebuilt here.
        if (!oldValue.equals(contact)) {
            // A number that went from empty to non-empty is appended through addNumberItem, so it
            // appears after the rows that already exist, not in its usual place.
            if (oldValue.getWorkNumber().equals("") && !contact.getWorkNumber().equals("")) {
                addNumberItem(1);
            }


            if (oldValue.getCellNumber().equals("") && !contact.getCellNumber().equals("")) {
                addNumberItem(2);
            }

            if (oldValue.getHomeNumber().equals("") && !contact.getHomeNumber().equals("")) {
                addNumberItem(3);
            }

            if (!oldValue.getWorkNumber().equals("") && contact.getWorkNumber().equals("")) {
                hideItem(workNumberItem);
            }

            if (!oldValue.getCellNumber().equals("") && contact.getCellNumber().equals("")) {
                hideItem(cellNumberItem);
            }

            if (!oldValue.getHomeNumber().equals("") && contact.getHomeNumber().equals("")) {
                hideItem(homeNumberItem);
            }

            // Unlike hasContactChanged, this hides the custom rows also when either contact is not
            // an OrganizationContact.
            if (!(oldValue instanceof OrganizationContact) ||
                    !(contact instanceof OrganizationContact) ||
                    !((OrganizationContact) oldValue).customNumbers.equals(((OrganizationContact) contact).customNumbers)) {
                for (ContactDetailItem item : customNumberItems) {
                    hideItem(item);
                }
            }
        }

        // Requires the item field to be non-null whenever its number is non-empty; the row was
        // built either in onCreateView or by the add calls above.
        if (!"".equals(contact.getWorkNumber())) {
            workNumberItem.setValue(PhoneFormatter.format(contact.getWorkNumber()));
            workNumberItem.setLabel(getResources().getString(R.string.work_number));
        }

        if (!"".equals(contact.getCellNumber())) {
            cellNumberItem.setValue(PhoneFormatter.format(contact.getCellNumber()));
            cellNumberItem.setLabel(getResources().getString(R.string.cell_number));
        }

        if (!"".equals(contact.getHomeNumber())) {
            homeNumberItem.setValue(PhoneFormatter.format(contact.getHomeNumber()));
            homeNumberItem.setLabel(getResources().getString(R.string.home_number));
        }
    }

    /**
     * Treats a null email list as empty when deciding the divider, then clears emailLayout and
     * rebuilds every email row from contact.emails.
     */
    private void updateEmails(Contact oldValue) {

        ArrayList<String> oldEmails = (oldValue.getEmails() != null) ? oldValue.getEmails() : new ArrayList<String>();
        ArrayList<String> newEmails = (contact.getEmails() != null) ? contact.getEmails() : new ArrayList<String>();

        // The old list wins when both are empty: the divider is set visible here, and the else
        // branch below then hides it together with the whole email layout.
        if (oldEmails.size() == 0) {
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
        } else if (newEmails.size() == 0) {
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }

        // Reset so that the first rebuilt row gets the mail icon again.
        firstEmailIconShown = false;

        emailLayout.removeAllViews();

        if (contact.emails.size() > 0) {
            for (int i = 0; i < contact.emails.size(); i++) {
                ContactItemBinding binding = (ContactItemBinding) DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details_bottom_sheet, container, false);
                emailItem = new ContactDetailItem();
                binding.setActions(actions);
                emailItem.setType(1);
                emailItem.setActionable(true);
                binding.setActions(actions);
                if (!firstEmailIconShown) {
                    firstEmailIconShown = true;

                    emailItem.setIconVisible(true);
                    emailItem.setSectionStart(true);
                    emailItem.setIcon(R.drawable.baseline_email_white_36);
                }
                // Entries that are empty after trimming become hidden rows, so an entry of only
                // spaces is hidden here, whereas addEmailItems checks only for an exactly empty
                // entry.
                if (contact != null && !contact.getEmails().get(i).trim().equals("")) {
                    emailItem.setValue(contact.getEmails().get(i));
                    emailItem.setLabel(getResources().getString(R.string.email));
                } else {
                    emailItem.setVisible(false);
                }
                binding.setItem(emailItem);
                emailLayout.addView(binding.getRoot());
            }
        } else {
            rootView.findViewById(R.id.contact_details_email_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }

    }

    /**
     * The expansion runs in the show listener because the design_bottom_sheet view can be found
     * only once the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                expandBottomSheet(bottomSheetDialog);

            }
        });
        return dialog;
    }

    /**
     * Casts the context to Activity to reach its window manager, and returns the default display's
     * height in pixels.
     */
    private int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int windowHeight = metrics.heightPixels;
        return windowHeight;
    }

    /**
     * Sets the sheet's height to the full display height, turns off dragging and expands it, so
     * the sheet opens at full height rather than a peek height and cannot be dragged down.
     */
    private void expandBottomSheet(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            behavior.setDraggable(false);
            int windowHeight = getScreenHeight();

            // A null LayoutParams is passed back unchanged, so in that case only the drag and
            // state settings take effect.
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * The order matters: the view model must exist before loadContact calls setContact on it, and
     * the preferences must be loaded before createSessionId reads the saved SMS index. The
     * fragment must have arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(this).get(ContactDetailsViewModel.class);
        // These preferences are read by createSessionId when it picks the SMS number.
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        isPhoneContact = getArguments().getBoolean("is_phone_contact");
        loadContact();
        // Created after loadContact, and passes this fragment as the listener that receives
        // dismiss requests.
        actions = new ContactActions( getContext(),this);
        viewModel.setContact(contact);
    }

    /**
     * Returns the first entry in OrganizationContact.contacts whose display name equals the
     * argument's. If nothing matches, or the list changes during the iteration, it returns the
     * argument itself, which then must be an OrganizationContact for the cast to hold.
     */
    private OrganizationContact findOrganizationContact(Contact contact) {
        try {
            for (Contact c : OrganizationContact.contacts) {
                if (c.getDisplayName(getContext()).equals(contact.getDisplayName(getContext()))) {
                    return (OrganizationContact) c;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            return (OrganizationContact) contact;
        }
        return (OrganizationContact) contact;
    }

    private void loadContact() {

        // Phone contacts are read-only here; only non-phone contacts get the FAB and the edit and
        // delete rows.
        isEditable = !isPhoneContact;

        // A phone contact is matched against OrganizationContact.contacts by display name, while
        // any other contact is taken from the arguments and cast to Account.
        contact = isPhoneContact ? findOrganizationContact((Contact) getArguments().getSerializable("contact")) : (Account) getArguments().getSerializable("contact");

        // When the contact is null, an error message is shown and the activity backs out;
        // viewModel.setContact is still called afterwards, with null.
        if (contact == null) {
            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.error_retrieving_contact),0);
            getActivity().onBackPressed();
        }

        viewModel.setContact(contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so the row helpers can inflate their bindings against the same parent without
        // attaching the views to it.
        this.container = container;

        rootView = inflater.inflate(R.layout.fragment_contact_details_bottom_sheet, container, false);

        numberLayout = rootView.findViewById(R.id.contact_details_number_layout);

        emailLayout = rootView.findViewById(R.id.contact_details_email_layout);

        LinearLayout addressLayout = rootView.findViewById(R.id.contact_details_address_layout);

        LinearLayout websiteLayout = rootView.findViewById(R.id.contact_details_web_layout);

        LinearLayout extrasLayout = rootView.findViewById(R.id.contact_details_extras_layout);

        LinearLayout deleteLayout = rootView.findViewById(R.id.contact_details_delete_layout);

        // The FAB is looked up in the activity layout, not in this view, so it stays on screen
        // after the sheet closes unless it is hidden.
        favoriteButton = getActivity().findViewById(R.id.contact_details_fab);

        toolbar = rootView.findViewById(R.id.toolbar);

        if (isEditable && favoriteButton != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.bringToFront();
        } else if (favoriteButton != null){
            favoriteButton.setVisibility(View.GONE);
        }

        // The star icon reflects contact.favorite; with no contact loaded, the FAB is hidden even
        // for an editable contact.
        if (contact != null && favoriteButton != null) {
            if (contact.favorite) {
                favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
            }
        }else if (favoriteButton != null){
            favoriteButton.setVisibility(View.GONE);
        }

        if (favoriteButton != null) {
            // The favorite state is also kept as comma-separated tokens in contact.email.
            // Favoriting "ext" gives "ext, fav". Unfavoriting "ext, fav" splits into "ext" and "
            // fav", drops the token that trims to "fav", and gives "ext".
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean extSet = false;
                    ArrayList<String> labels = new ArrayList<>();
                    labels.addAll(new ArrayList<>(Arrays.asList(contact.email.split(","))));

                    if (contact.favorite) {
                        contact.favorite = false;
                        favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
                        for (int i = 0; i < labels.size(); i++) {
                            if (labels.get(i).trim().equals("fav")) {
                                labels.remove(i);
                            }
                        }
                        // After unfavoriting, the "ext" token is added when no token trims to
                        // "ext", so a contact whose tokens were just "fav" ends up with "ext".
                        for (int i = 0; i < labels.size(); i++) {
                            if (labels.get(i).trim().equals("ext")) {
                                extSet = true;
                            }
                        }
                        if (!extSet) {
                            labels.add("ext");
                        }
                        if (labels.size() > 0) {
                            // ArrayList.toString joins the tokens with ", " inside brackets, and
                            // the substring strips the first and last characters, which are those
                            // brackets.
                            contact.setEmail(labels.toString().substring(1, labels.toString().length() - 1));
                        }
                    } else {
                        contact.favorite = true;
                        favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
                        labels.add("fav");
                        contact.setEmail(labels.toString().substring(1, labels.toString().length() - 1));
                    }
                    // Both branches sync the contact with "update", so the token change and the
                    // favorite flag are sent together.
                    Account.syncContact(getContext(), "update", (Account) contact,"");
                }
            });
        }

        // The rows are built in a fixed order of extension, work, cell, home and then custom
        // numbers, so the first non-empty one of these receives the call icon.
        if (contact != null) {

            if (!"".equals(contact.getExtension())) {
                addExtensionItem(inflater);
            }

            if (!"".equals(contact.getWorkNumber())) {
                addWorkNumberItem(inflater);
            }

            if (!"".equals(contact.getCellNumber())) {
                addCellNumberItem(inflater);
            }

            if (!"".equals(contact.getHomeNumber())) {
                addHomeNumberItem(inflater);
            }

            // The custom number rows are built from displayName, so this check runs against the
            // same field that addCustomNumbers splits.
            if (contact != null && !contact.displayName.isEmpty()) {
                addCustomNumbers(inflater);
            }

            if (contact.emails != null && contact.emails.size() > 0) {
                addEmailItems(inflater);
            }

            // Only non-editable contacts, which came from findOrganizationContact, get address,
            // website and company rows, which is why the casts to OrganizationContact are made
            // only in this branch.
            if (!isEditable) {
                if (!"".equals(((OrganizationContact)contact).getWorkAddress())) {
                    addWorkAddressItem(inflater, addressLayout);
                }

                if (!"".equals(((OrganizationContact)contact).getHomeAddress())) {
                    addHomeAddressItem(inflater, addressLayout);
                }

                if (((OrganizationContact) contact).websites != null && ((OrganizationContact) contact).websites.size() > 0) {
                    addWebsiteItems(inflater, websiteLayout);
                }

                if (!"".equals(((OrganizationContact)contact).getCompanyName())) {
                    addCompanyItem(inflater, extrasLayout);
                }
            }

            if (isEditable) {
                addEditItem(inflater, extrasLayout);
            }

            // The delete row is offered only for editable contacts whose sortRank is -1, the same
            // condition updateNameLabels checks before relabelling it.
            if (isEditable && contact.sortRank == -1) {
                addDeleteItem(inflater,deleteLayout);
            }

        }

        if (contact != null) {
            // The toolbar title is the contact's display name passed through PhoneFormatter.
            toolbar.setTitle(PhoneFormatter.format(contact.getDisplayName(getContext())));
        }

        // Registered here and registered again in onResume, which removes it first.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        return rootView;
    }

    /**
     * The listener removal is guarded because rootView is null when no view was created and the
     * observer may no longer be alive; exceptions are printed and the teardown carries on.
     */
    @Override
    public void onDestroy() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // The FAB belongs to the activity and outlives this fragment, so it is hidden here.
        if (favoriteButton != null) {
            favoriteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the focus flag in LinphoneService, because the listener that would report focus loss
     * is removed just before. The dismissal is also forwarded to the host activity when that
     * activity implements OnDismissListener.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch(Exception e) {
            e.printStackTrace();
        }
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialogInterface);
        FragmentActivity activity = getActivity();

        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    /**
     * Removes the focus listener, and onResume adds it back, so focus is forwarded only while the
     * fragment is resumed.
     */
    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        // Makes this fragment the one getInstance returns.
        instance = this;

        AppLog.debug("ContactDetailsFragment","onResume: ");

        // Without a reload, oldValue and contact are the same object, so hasContactChanged finds
        // no differing field and refreshItems does not run.
        Contact oldValue = contact;
        if (contactsChanged) {
            loadContact();
        }
        // Cleared whether or not a reload happened, so one change leads to at most one reload.
        contactsChanged = false;

        if (hasContactChanged(oldValue, contact)) {
            refreshItems(oldValue);
        }

        // These action bar calls assume a LinphoneActivity host with a support action bar, and any
        // exception they raise is printed and ignored.
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().show();
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(PhoneFormatter.format(contact.getDisplayName(getContext())));
            ((LinphoneActivity) getActivity()).setMenuVisible(false);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The navigation spinner in the activity layout is hidden while this sheet is resumed.
        CustomSpinner spinner = getActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

        // Reset here, so the next number or email row built afterwards receives its section icon
        // again.
        firstEmailIconShown = false;
        firstNumberIconShown = false;

        if (isEditable && favoriteButton != null) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.bringToFront();
        } else if (favoriteButton != null){
            favoriteButton.setVisibility(View.GONE);
        }

        try {
            // Removing before adding keeps a single registration when onCreateView has already
            // added the listener.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        } catch(Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onDismissRequested() {
        dismiss();
    }

    /**
     * Returns the fragment that resumed most recently; when there is none, it creates a new
     * fragment without arguments and stores it.
     */
    public static ContactDetailsFragment getInstance() {
        if (instance == null) {
            instance = new ContactDetailsFragment();
        }
        return  instance;
    }

    // A number counts as full when the part before any '@' has at least ten digits
    private boolean isFullPhoneNumber(String n) {
        // Null and empty input return false. Otherwise it measures the length in characters of the
        // part before the first '@': "5551234567@host" has a 10-character prefix and passes, while
        // "1234" fails.
        if (n != null && !n.equals("")) {
            String number;
            if (n.contains("@")) {
                number = n.substring(0,n.indexOf("@"));
            } else {
                number = n;
            }

            return number.length() >= 10;
        }

        return false;
    }

    // The chat session id is the hash of the sorted, concatenated participants
    private String createSessionId(String participant) {
        ContactNumber sms_number = null;
        ArrayList<String> values = new ArrayList<>();


        // A short participant, such as an extension, is paired with the domain, the user's own
        // address at the domain and the participant's address at the domain.
        if (!isFullPhoneNumber(participant)) {
            values.add(UserSession.getDomain());
            values.add((UserSession.getUserName() + "@" + UserSession.getDomain()));
            values.add((participant + "@" + UserSession.getDomain()));
        } else {

            if (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
                // The saved index, 0 when nothing is saved, falls back to 0 outside the device
                // list. The SMS number is added only when the list is non-empty.
                int smsIndex = SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0);
                if (smsIndex < 0 || smsIndex >= UserSession.instance.getSmsNumbers().size()) {
                    smsIndex = 0;
                }
                sms_number = UserSession.instance.getSmsNumbers().get(smsIndex);
            }

            // Exactly ten characters get a "1" prefix, so 5551234567 becomes 15551234567; any
            // other length is used as given.
            values.add((participant.length() == 10) ? "1" + participant : participant);

            // The SMS number joins the values only when the session's SMS list is non-empty.
            if (sms_number != null) {
                values.add(sms_number.getNumber());
            }

            values.add((UserSession.getUserName() + "@" + UserSession.getDomain()));
            values.add(UserSession.getDomain());
        }

        // Plain String.compareTo ordering, the same order Collections.sort would use without a
        // comparator.
        Collections.sort(values, new Comparator<String>() {
            @Override
            public int compare(String v1, String v2) {
                return v1.compareTo(v2);
            }
        });

        String pre_hash = "";

        // The values are joined without a separator, so their boundaries do not appear in the
        // hashed text.
        for (int i = 0; i < values.size(); i++) {
            pre_hash += values.get(i);
        }

        // Commas are removed after joining, so values that differ only in their commas lead to the
        // same session id.
        pre_hash = pre_hash.replaceAll(",", "");

        AppLog.debug("Session id before hash", pre_hash);

        String hashed = ApiManager.hashString(pre_hash);

        return hashed;
    }
}
