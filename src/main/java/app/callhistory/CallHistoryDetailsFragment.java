/*
 * Shows the details of one call record and lets the user act on its number: call it, message it,
 * view the matched contact, or add the number to a new or existing contact. The record comes from
 * the fragment arguments. Its contact is first looked up by number, then replaced by any contact
 * the activity-scoped ContactViewModel delivers; each delivery rebuilds the header, call info and
 * option rows through populateDetails. Adding to an existing contact opens a searchable bottom
 * sheet of server and device contacts, then a number-type sheet, and, when the chosen slot already
 * holds a number, a replace confirmation. The contact, the slot code and the call number then go
 * to LinphoneActivity.addNumberToContact. Most actions reach the host by casting getActivity() to
 * LinphoneActivity.
 */
package app.callhistory;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapters.ContactListAdapter;
import app.api.ApiManager;
import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;
import app.calls.Account;
import app.calls.CallRecord;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.OrganizationContact;
import app.calls.UserSession;
import app.call.ContactComparator;
import app.call.EventListener;
import app.util.AppLog;
import app.viewmodel.ContactViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.linphone.LinphoneActivity;

/**
 * Expects a LinphoneActivity host: nearly every action casts getActivity() to it, so any other
 * host makes those casts throw, and some of those failures are only logged.
 */
public class CallHistoryDetailsFragment extends Fragment {

    /**
     * The record this fragment instance shows, read from its own arguments in onCreate.
     */
    private CallRecord callHistory;
    /**
     * Inflated layout; the header, call info and option rows are all looked up in it by
     * populateDetails and its helpers.
     */
    private View rootView;
    /**
     * Avatar view, assigned in loadAvatar and read later by the image-load failure callback.
     */
    private CircleImageView circleImage;
    /**
     * Option rows from the latest populateDetails pass, kept so the selected-contact observer can
     * remove them from the options layout before fresh rows are built, which keeps rows from
     * piling up.
     */
    private View callItemView;
    private View messageItemView;
    private View contactInfoItemView;
    private View addNewContactView;
    private View addExistingContactView;
    /**
     * Parent passed to onCreateView; used as the inflation parent for option rows so they get its
     * layout params without being attached, and as the group searched when clearing itemViews.
     */
    private ViewGroup container;
    private boolean enabled = true;
    /**
     * User preferences file opened in onCreate; buildSortedAddress reads the saved SMS number
     * index from it.
     */
    private SharedPreferences preferences;
    /**
     * Most recently shown contact picker; closed once a number has been handed to the activity.
     */
    private BottomSheetDialog contactsBottomSheet;
    /**
     * Number-type picker; selectNumber dismisses it before acting on the choice.
     */
    private BottomSheetDialog numberTypeDialog;
    /**
     * Replace confirmation, replaced on each showReplaceNumberDialog call and dismissed from its
     * own buttons.
     */
    private Dialog replaceNumberDialog;
    /**
     * Every row added in the last populateDetails pass, cleared at the start of the next one.
     */
    private final ArrayList<View> itemViews = new ArrayList<>();
    /**
     * Picker adapters rebuilt by createAdapters each time the sheet opens: server plus device
     * contacts, server contacts only, and device contacts only.
     */
    private ContactListAdapter allContactsAdapter;
    private ContactListAdapter linphoneContactsAdapter;
    private ContactListAdapter phoneContactsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Requires a CallRecord under "call_history" in the arguments; without it callHistory
        // stays null and onCreateView fails on its first access.
        callHistory = (CallRecord) getArguments().getSerializable("call_history");
        // Makes this fragment take part in the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_call_history_details, container, false);
        this.container = container;
        // Looks up the contact by number only when the record has none and belongs to the current
        // domain; with no match the header falls back to the raw number.
        if (callHistory.contact == null && getContext() != null && callHistory.isCurrentDomain(getContext())) {
            callHistory.contact = ContactUtility.findContact(callHistory.number);
        }
        // Observes the contact selected through the activity-scoped ContactViewModel, tied to the
        // view lifecycle so callbacks stop when the view is destroyed. populateDetails is called
        // only from here, so the details are drawn each time this value is delivered.
        new ViewModelProvider(requireActivity()).get(ContactViewModel.class).getSelectedContact().observe(getViewLifecycleOwner(), new Observer<Contact>() {
            @Override
            public void onChanged(Contact contact) {
                AppLog.debug("CHDetailsFragment", "");
                // A chosen contact is written onto the record (none keeps the one found by
                // number), and every later title, visibility and click handler reads it there.
                if (contact != null) callHistory.contact = contact;

                // Removes the previous pass's rows before populateDetails adds new ones; the
                // message row is removed only while chat is enabled, which is also the only case
                // in which it is added.
                if (rootView != null) {
                    LinearLayout optionsLayoutView = rootView.findViewById(R.id.OptionsLayout);

                    if (callItemView != null && optionsLayoutView != null)
                        optionsLayoutView.removeView(callItemView);
                    if (messageItemView != null && optionsLayoutView != null && UserSession.isChatEnabled(getContext()))
                        optionsLayoutView.removeView(messageItemView);
                    if (contactInfoItemView != null && optionsLayoutView != null)
                        optionsLayoutView.removeView(contactInfoItemView);
                    if (addNewContactView != null && optionsLayoutView != null)
                        optionsLayoutView.removeView(addNewContactView);
                    if (addExistingContactView != null && optionsLayoutView != null)
                        optionsLayoutView.removeView(addExistingContactView);
                }
                populateDetails(inflater);
            }

        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the title and refreshes the toolbar on each resume; any failure, such as a host
        // that is not a LinphoneActivity, is only printed.
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle("");
            ((LinphoneActivity) getActivity()).updateToolbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateDetails(LayoutInflater inflater) {

        // Detaches rows from the previous pass from the parent container, then forgets them;
        // removeView ignores views that are not children of that group.
        if (container != null) {
            for (View itemView : itemViews) {
                container.removeView(itemView);
            }
        }

        itemViews.clear();

        // Handle the header view
        if (callHistory.contact == null) {
            // With no contact the avatar block is hidden. When the record has a name different
            // from its number, for example "Front Desk" with 5551234567, both are shown; otherwise
            // the formatted number takes the name slot and the number slot reads unknown.
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
            if (callHistory.name != null && callHistory.number != null && !callHistory.number.equals(callHistory.name)) {
                ((TextView) rootView.findViewById(R.id.call_history_details_name)).setText(callHistory.name);
                ((TextView) rootView.findViewById(R.id.call_history_details_number)).setText(PhoneFormatter.format(callHistory.number));
            } else {
                // If the contact is unknown, fill the name with phone number and fill the number with "Unknown"
                ((TextView) rootView.findViewById(R.id.call_history_details_name)).setText(PhoneFormatter.format(callHistory.number));
                ((TextView) rootView.findViewById(R.id.call_history_details_number)).setText(getString(R.string.unknown));
            }
        } else {
            // A failure while loading the avatar or starred indicator is printed and does not stop
            // the name and number below from being set.
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);
            try {
                loadAvatar(rootView, callHistory.contact);
                updateAvailabilityIndicator(rootView, callHistory.contact);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Presence applies only to Account contacts; for any other contact both presence views
            // are hidden.
            if (callHistory.contact instanceof Account) {
                updatePresenceIndicator();
            } else {
                rootView.findViewById(R.id.call_history_details_availability_circle).setVisibility(View.GONE);
                rootView.findViewById(R.id.border_circle).setVisibility(View.GONE);
            }

            // Reads the display name up to three times; a null or empty name falls back to the
            // formatted call number.
            String name = callHistory.contact.getDisplayName(getContext()) == null || callHistory.contact.getDisplayName(getContext()).equals("") ? PhoneFormatter.format(callHistory.number) : callHistory.contact.getDisplayName(getContext());

            ((TextView) rootView.findViewById(R.id.call_history_details_name)).setText(name);
            ((TextView) rootView.findViewById(R.id.call_history_details_number)).setText(PhoneFormatter.format(callHistory.number));

        }

        // Queue calls get an extra line with a headset icon followed by the queue name, built by
        // buildViaText.
        if (callHistory.isQueueCall()) {
            TextView queueInformationView = rootView.findViewById(R.id.call_queue_information);
            queueInformationView.setVisibility(View.VISIBLE);
            queueInformationView.setText(buildViaText(callHistory.getQueueName()));
        }
        updateCallInfo();

        //Options Layout contains the buttons that affects the call e.g(Call, sms)
        LinearLayout optionsLayout = rootView.findViewById(R.id.OptionsLayout);

        // Call the Phone Number
        View callItem = inflater.inflate(R.layout.item_call_history_details, container, false);
        // Each option row uses the same item layout, filled with a title, icon and click handler,
        // then added to the options layout and recorded in itemViews.
        TextView titleView = callItem.findViewById(R.id.call_history_details_item_title);
        ImageView imageView = callItem.findViewById(R.id.call_history_details_item_image);
        RelativeLayout callLayout = callItem.findViewById(R.id.call_history_details_item_layout);

        // Uses the contact's display name when it is non-null, otherwise the call number, and
        // passes either through PhoneFormatter.
        titleView.setText(getString(R.string.call) + " " + PhoneFormatter.format(callHistory.contact != null && callHistory.contact.getDisplayName(getContext()) != null ? callHistory.contact.getDisplayName(getContext()) : callHistory.number));
        imageView.setImageResource(R.drawable.ic_baseline_call_gray);
        // Dials the record's number with the record's stored name, not the contact's display name.
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).callNumber(callHistory.number, callHistory.name);
            }
        });

        callItemView = callItem;
        optionsLayout.addView(callItem);
        if (!itemViews.contains(callItem))
            itemViews.add(callItem);


        // Add a new contact
        View addNewContact = inflater.inflate(R.layout.item_call_history_details, container, false);
        TextView addNewTitle = addNewContact.findViewById(R.id.call_history_details_item_title);
        ImageView addNewImage = addNewContact.findViewById(R.id.call_history_details_item_image);
        RelativeLayout addNewLayout = addNewContact.findViewById(R.id.call_history_details_item_layout);

        addNewTitle.setText(getString(R.string.add_as_new_contact));
        addNewImage.setImageResource(R.drawable.ic_baseline_person_add_gray);
        // Hands only the number to the activity's new-contact flow.
        addNewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).addNewContact(callHistory.number);
            }
        });

        addNewContactView = addNewContact;
        optionsLayout.addView(addNewContact);
        if (!itemViews.contains(addNewContact))
            itemViews.add(addNewContact);


        // Add to Existing Contact
        View addExistingContact = inflater.inflate(R.layout.item_call_history_details, container, false);
        TextView existingTitle = addExistingContact.findViewById(R.id.call_history_details_item_title);
        ImageView existingImage = addExistingContact.findViewById(R.id.call_history_details_item_image);
        RelativeLayout existingLayout = addExistingContact.findViewById(R.id.call_history_details_item_layout);

        existingTitle.setText(getString(R.string.add_to_existing_contact));
        existingImage.setImageResource(R.drawable.ic_baseline_person_gray);
        // Opens the contact picker. Choosing a contact there leads to the number-type sheet and,
        // for a filled slot, a replace confirmation.
        existingLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showContactsBottomSheet();
                    }
                }
        );
        addExistingContactView = addExistingContact;
        optionsLayout.addView(addExistingContact);
        if (!itemViews.contains(addExistingContact))
            itemViews.add(addExistingContact);

        // Sets the call title again from the display name whenever it is non-empty; an empty name
        // keeps the title set above.
        if (callHistory.contact != null && !callHistory.contact.getDisplayName(getContext()).equals("")) {
            titleView.setText(getString(R.string.call) + " " + PhoneFormatter.format(callHistory.contact.getDisplayName(getContext())));
        }

        // Send SMS
        if (UserSession.isChatEnabled(getContext())) {

            // Wording follows isSipContact: an Account whose primary label equals the call number
            // gets the chat text, anything else gets the SMS text.
            String messageText = getString(isSipContact() ? R.string.send_chat_message : R.string.send_sms);
            View messageItem = inflater.inflate(R.layout.item_call_history_details, container, false);
            TextView messageTitle = messageItem.findViewById(R.id.call_history_details_item_title);
            ImageView messageImage = messageItem.findViewById(R.id.call_history_details_item_image);
            RelativeLayout messageLayout = messageItem.findViewById(R.id.call_history_details_item_layout);
            messageTitle.setText(messageText);
            messageImage.setImageResource(R.drawable.ic_baseline_chat_gray);
            // Opens the chat with the record's number and a thread key from buildSortedAddress, so
            // the same set of parties always yields the same key.
            messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LinphoneActivity) getActivity()).openChat(callHistory.number, null, buildSortedAddress(callHistory.number));
                }
            });

            messageItemView = messageItem;
            // Added to the layout even when hidden, so the observer can remove it on the next
            // pass; it is visible only while canSendMessage holds.
            messageItem.setVisibility(canSendMessage() ? View.VISIBLE : View.GONE);
            optionsLayout.addView(messageItem);
            if (!itemViews.contains(messageItem))
                itemViews.add(messageItem);
        }

        // Add the contact details item
        View contactInfo = inflater.inflate(R.layout.item_call_history_details, container, false);
        TextView infoTitle = contactInfo.findViewById(R.id.call_history_details_item_title);
        ImageView infoImage = contactInfo.findViewById(R.id.call_history_details_item_image);
        RelativeLayout infoLayout = contactInfo.findViewById(R.id.call_history_details_item_layout);
        infoTitle.setText(getString(R.string.view_contact_information));
        infoImage.setImageResource(R.drawable.ic_baseline_person_gray);
        // Captured once here and used by the click handler when the row is tapped.
        LinphoneActivity activity = (LinphoneActivity) getActivity();

        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle opt_bundle = new Bundle();
                // The bundle tells the details screen whether the contact is an
                // OrganizationContact, carries the contact itself, which must be Serializable for
                // this cast, and marks that the request came from call history.
                opt_bundle.putBoolean("is_phone_contact", callHistory.contact instanceof OrganizationContact);
                opt_bundle.putSerializable("contact", (Serializable) callHistory.contact);
                opt_bundle.putBoolean("FromCallHistory", true);
                activity.showContactDetails(opt_bundle);
            }
        });

        contactInfoItemView = contactInfo;
        optionsLayout.addView(contactInfo);
        if (!itemViews.contains(contactInfo))
            itemViews.add(contactInfo);

        // Decide on item visibility
        if (callHistory.contact == null) {
            // No contact means nothing to view, so the info row is hidden.
            if (contactInfoItemView != null)
                contactInfoItemView.setVisibility(View.GONE);
        } else {
            // With a known contact the two add rows are hidden, leaving call, message and contact
            // info.
            addExistingContactView.setVisibility(View.GONE);
            addNewContactView.setVisibility(View.GONE);
        }

        // Hides the activity navigation while details are shown; a failure is only printed.
        try {
            ((LinphoneActivity) getActivity()).setNavigationVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void createAdapters() {
        // Works on copies of the shared Account lists, so sorting never reorders the lists
        // themselves. Before sorting, the combined list holds the server contacts followed by the
        // device contacts.
        ArrayList<Contact> allContacts = new ArrayList<>(Account.serverContacts);
        allContacts.addAll(Account.myContacts);

        ArrayList<Contact> linPhoneContacts = new ArrayList<>(Account.serverContacts);
        ArrayList<Contact> phoneContacts = new ArrayList<>(Account.myContacts);

        // If the comparator throws, the error is logged and the adapters are built from the
        // unsorted copies.
        try {
            allContacts.sort(new ContactComparator(1, true));
            linPhoneContacts.sort(new ContactComparator(1, true));
            phoneContacts.sort(new ContactComparator(1, true));
            AppLog.debug("CHDetailsFragment", "Sorting completed");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("CHDetailsFragment", "Sorting failed");
        }
        // One listener serves all three adapters, so picking a contact in any tab opens the
        // number-type sheet for that contact.
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Contact contact) {
                showNumberTypeDialog(contact);
            }
        };

        allContactsAdapter = new ContactListAdapter(allContacts, listener, null);
        linphoneContactsAdapter = new ContactListAdapter(linPhoneContacts, listener, null);
        phoneContactsAdapter = new ContactListAdapter(phoneContacts, listener, null);

    }

    private void createContactsBottomSheet() {
        // No context means the fragment is detached, so no sheet is built.
        if (getContext() == null) return;
        // Inflated with no parent because the dialog hosts this view.
        View rootView = getLayoutInflater().inflate(R.layout.contacts_bottom_sheet_toolbar, null);
        RecyclerView recyclerView = rootView.findViewById(R.id.contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        // Create all the adapters using the contact list
        createAdapters();

        // A new sheet and new adapters are built on every opening, so the picker reflects the
        // contact lists as they are at that moment. With fitToContents off and an expanded offset
        // of 0, the expanded sheet reaches the top of the screen.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.getBehavior().setExpandedOffset(0);
        bottomSheetDialog.getBehavior().setFitToContents(false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.search_menu);

        // The search view gets the host activity's searchable info; typed queries are handled by
        // the listener below.
        SearchManager searchManager =
                (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.bottom_sheet_search);
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change filters all three adapters, so the tab shown after a spinner change
                // is already filtered by the current query.
                linphoneContactsAdapter.getFilter().filter(s);
                allContactsAdapter.getFilter().filter(s);
                phoneContactsAdapter.getFilter().filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting is consumed and does nothing more, because filtering already happens
                // on every change.
                return true;
            }
        };

        if (searchView != null) {
            searchView.setOnQueryTextListener(queryTextListener);
        }

        ImageButton closeButton = rootView.findViewById(R.id.close_bottom_sheet);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });

        Spinner spinner = rootView.findViewById(R.id.bottom_sheet_nav_spinner);

        View emptyView = rootView.findViewById(R.id.contact_empty_view);

        String[] contactArray;
        // Without contactsEnabled the tabs come from a string array resource; with it there is a
        // single My Contacts tab.
        if (!UserSession.instance.contactsEnabled) {
            contactArray = getResources().getStringArray(R.array.contact_array_without_phone);
        } else {
            contactArray = new String[1];
        }

        if (UserSession.instance.contactsEnabled) {
            contactArray[0] = getResources().getString(R.string.my_contacts);
        }

        String[] contacts;
        if (!UserSession.instance.contactsEnabled) {
            // Without contactsEnabled the last array entry is dropped, so a resource array of n
            // entries gives n-1 tabs. With it, contacts is the one-element array itself, and the
            // copy loop below runs zero times.
            contacts = new String[contactArray.length - 1];
        } else {
            contacts = contactArray;
        }

        for (int i = 0; i < contactArray.length - 1; i++) {
            contacts[i] = contactArray[i];
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getContext(), R.layout.bottom_sheet_spinner_toolbar, contacts);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Without contactsEnabled, position 0 shows all contacts, 1 device contacts and 2
                // server contacts. With it, only position 0 (device contacts) is handled. An empty
                // adapter is not attached: the empty view replaces the list instead.
                if (!UserSession.instance.contactsEnabled) {
                    switch (pos) {
                        case 0: {
                            if (allContactsAdapter.getItemCount() > 0) {
                                recyclerView.setAdapter(allContactsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                        break;
                        case 1: {
                            if (phoneContactsAdapter.getItemCount() > 0) {
                                recyclerView.setAdapter(phoneContactsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                        break;
                        case 2: {
                            if (linphoneContactsAdapter.getItemCount() > 0) {
                                recyclerView.setAdapter(linphoneContactsAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                }
                else {
                    if (pos == 0) {
                        if (phoneContactsAdapter.getItemCount() > 0) {
                            recyclerView.setAdapter(phoneContactsAdapter);
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Server contacts are shown until the spinner reports a selection.
        recyclerView.setAdapter(linphoneContactsAdapter);
        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // Kept so selectNumber and the replace dialog can close the picker after a number is
        // saved.
        contactsBottomSheet = bottomSheetDialog;
        bottomSheetDialog.setContentView(rootView);
        // Dragging is turned off after the content is set, so the sheet cannot be swiped down to
        // close.
        bottomSheetDialog.getBehavior().setDraggable(false);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // The transparent window background leaves the inflated layout to draw the visible sheet
        // background.
        bottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bottomSheetDialog.show();
    }

    /**
     * The text starts with two spaces, and the ImageSpan covers index 0 to 1. The first space
     * becomes the headset icon and the second separates it from the words. Queue "Sales" gives
     * icon, space, the via string, space, Sales.
     */
    private Spanned buildViaText(String queueName) {
        ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.ic_headset_mic_call_history);
        String text = "  " + getString(R.string.via) + " " + queueName;
        SpannableString mSpannableString = new SpannableString(text);
        mSpannableString.setSpan(imageSpan, 0, 1, 0);
        return mSpannableString;
    }

    /**
     * Counts only the part before any @. "5551234567@host" has 10 characters there and counts as a
     * phone number; "101" and "101@host" do not. Null and empty input give false.
     */
    private boolean isPhoneNumber(String number) {
        if (number != null && !number.equals("")) {
            if (number.contains("@")) {
                number = number.substring(0, number.indexOf("@"));
            }
            return number.length() >= 10;
        }
        return false;
    }

    /**
     * True only for an Account whose primary label equals the record's number exactly;
     * canSendMessage repeats the same test inline.
     */
    private boolean isSipContact() {
        return (callHistory.contact instanceof Account && callHistory.contact.getPrimaryLabel() != null && callHistory.contact.getPrimaryLabel().equals(callHistory.number));
    }

    /**
     * Collects the parties of the conversation, sorts them and hashes their concatenation, so the
     * key does not depend on the order they were added. A short number gives three items: the
     * domain, the user's address at the domain and the number's address at the domain.
     */
    private String buildSortedAddress(String number) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (!isPhoneNumber(number)) {
            arrayList.add(UserSession.getDomain());
            arrayList.add(UserSession.getUserName() + "@" + UserSession.getDomain());
            arrayList.add(number + "@" + UserSession.getDomain());
        } else {
            // A phone number gives the peer number, the saved SMS number when the account has any,
            // the user's address and the domain.
            ContactNumber outPeer = null;
            if (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
                // The saved index defaults to 0 when the preference is absent or outside the device
                // list.
                int smsIndex = SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0);
                if (smsIndex < 0 || smsIndex >= UserSession.instance.getSmsNumbers().size()) {
                    smsIndex = 0;
                }
                outPeer = UserSession.instance.getSmsNumbers().get(smsIndex);
            }
            // A 10-digit number gets a leading 1, so 5551234567 becomes 15551234567; numbers of 11
            // or more digits are kept as they are.
            number = number.length() == 10 ? ("1" + number) : number;
            arrayList.add(number);
            if (outPeer != null) {
                arrayList.add(outPeer.getNumber());
            }
            arrayList.add(UserSession.getUserName() + "@" + UserSession.getDomain());
            arrayList.add(UserSession.getDomain());
        }
        // Plain String.compareTo order, so numbers starting with digits sort ahead of items
        // starting with letters.
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return s.compareTo(t1);
            }
        });
        // Items are joined with no separator, and any commas are stripped before hashing.
        String addressString = "";
        for (int i = 0; i < arrayList.size(); i++) {
            addressString += arrayList.get(i);
        }
        String addressHash = ApiManager.hashString(addressString.replaceAll(",", ""));
        return addressHash;
    }

    /**
     * Slot codes are 2 for cell, 3 for home, and anything else, including 1 from the work row, for
     * work. A filled slot asks for confirmation. A null or empty slot skips it: the picker is
     * closed and the contact, slot code and call number go straight to the activity.
     */
    private void selectNumber(int whereToShow, Contact contact) {
        // Closes the number-type sheet first, whichever branch follows.
        if (numberTypeDialog != null) numberTypeDialog.dismiss();
        switch (whereToShow) {
            case 2:
                if (contact.getCellNumber() != null && !contact.getCellNumber().equals("")) {
                    showReplaceNumberDialog(contact.getCellNumber(), getString(R.string.cell_number), callHistory.number, contact, whereToShow);
                } else {
                    if (contactsBottomSheet != null)
                        contactsBottomSheet.dismiss();
                    if (getActivity() != null)
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, whereToShow, callHistory.number);
                }
                break;
            case 3:
                if (contact.getHomeNumber() != null && !contact.getHomeNumber().equals("")) {
                    showReplaceNumberDialog(contact.getHomeNumber(), getString(R.string.home_number), callHistory.number, contact, whereToShow);
                } else {
                    if (contactsBottomSheet != null)
                        contactsBottomSheet.dismiss();
                    if (getActivity() != null)
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, whereToShow, callHistory.number);
                }
                break;
            default:
                if (contact.getWorkNumber() != null && !contact.getWorkNumber().equals("")) {
                    showReplaceNumberDialog(contact.getWorkNumber(), getString(R.string.work_number), callHistory.number, contact, whereToShow);
                } else {
                    if (contactsBottomSheet != null)
                        contactsBottomSheet.dismiss();
                    if (getActivity() != null)
                        ((LinphoneActivity) getActivity()).addNumberToContact(contact, whereToShow, callHistory.number);
                }
                break;
        }
    }

    /**
     * The three text fields are filled even when the fragment is detached; the icon step below
     * needs an activity for its colours.
     */
    private void updateCallInfo() {
        ((TextView) rootView.findViewById(R.id.call_history_details_call_duration)).setText(getContext() != null ? callHistory.formatDurationLong(getContext()) : callHistory.formatDuration());
        ((TextView) rootView.findViewById(R.id.call_history_details_call_date)).setText(callHistory.formatStartTime());
        ((TextView) rootView.findViewById(R.id.call_history_details_call_type_text)).setText(callHistory.getCallTypeLabel(getContext()));
        ImageView callTypeImageView = rootView.findViewById(R.id.call_history_details_call_type_image);
        // Returning here leaves the icon as the layout defines it, and so does a call type outside
        // 0 to 3.
        if (getActivity() == null) return;
        // 0 received, 1 made, 2 missed, 3 missed outgoing
        switch (callHistory.getCallType()) {
            case 0:
                callTypeImageView.setImageResource(R.drawable.ic_call_received_black_24dp);
                callTypeImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue), PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                callTypeImageView.setImageResource(R.drawable.ic_call_made_black_24dp);
                callTypeImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green), PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                callTypeImageView.setImageResource(R.drawable.ic_call_missed_black_24dp);
                callTypeImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                callTypeImageView.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                callTypeImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Stores the avatar view in circleImage for the failure callback. An empty avatar URL, or
     * ImageLoader declining to load, shows the grey background with initials instead.
     */
    private void loadAvatar(View callRowView, Contact contact) {
        circleImage = (CircleImageView) callRowView.findViewById(R.id.call_history_details_circle_image);
        if (!contact.getAvatarUrl().equals("") && ImageLoader.canLoad(getContext())) {

            // While loading, the grey placeholder shows and the initials are cleared. On failure
            // the grey colour and the initials come back, with the initials brought in front of
            // the image. Returning false from both callbacks keeps Glide's normal handling of the
            // target.
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(getContext())
                    .url(contact.getAvatarUrl())
                    .placeholder(R.color.grey_icon_background)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            circleImage.setImageResource(R.color.grey_icon_background);
                            ((TextView) callRowView.findViewById(R.id.call_history_details_image_initials)).setText(contact.getInitials(getContext()));
                            ((TextView) callRowView.findViewById(R.id.call_history_details_image_initials)).bringToFront();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(circleImage));
            ((TextView) callRowView.findViewById(R.id.call_history_details_image_initials)).setText("");

        } else {
            circleImage.setImageResource(R.color.grey_icon_background);
            ((TextView) callRowView.findViewById(R.id.call_history_details_image_initials)).setText(contact.getInitials(getContext()));
        }
    }

    /**
     * Starred contacts show the chat icon and the left border ring; any other contact hides both.
     */
    private void updateAvailabilityIndicator(View callRowView, Contact contact) {
        ImageView chatIconView = callRowView.findViewById(R.id.call_history_chat_availability);
        CircleImageView leftBorderCircleView = (CircleImageView) callRowView.findViewById(R.id.left_border_circle);
        if (contact.isStarred(getContext())) {
            chatIconView.setVisibility(View.VISIBLE);
            leftBorderCircleView.setVisibility(View.VISIBLE);
        } else {
            chatIconView.setVisibility(View.GONE);
            leftBorderCircleView.setVisibility(View.GONE);
        }
    }

    private void updatePresenceIndicator() {

        try {
            // A contact that is not an Account, or any other failure, is caught and hides the
            // avatar block.
            Account linphoneContact = (Account) callHistory.contact;
            CircleImageView onlineStatusView = (CircleImageView) rootView.findViewById(R.id.border_circle);
            // Status 0, 1 and 2 pick the online, offline and busy ring; any other value hides the
            // whole avatar block.
            switch (linphoneContact.getPresenceStatus()) {
                case 0:
                    onlineStatusView.setImageResource(R.drawable.online);
                    break;
                case 1:
                    onlineStatusView.setImageResource(R.drawable.offline);
                    break;
                case 2:
                    onlineStatusView.setImageResource(R.drawable.busy);
                    break;
                default:
                    rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);

        }
    }

    /**
     * True for a SIP contact, by the same test as isSipContact, or when the user has at least one
     * SMS number; a null list counts as none.
     */
    private boolean canSendMessage() {
        boolean isSipContact = (callHistory.contact instanceof Account && callHistory.contact.getPrimaryLabel() != null && callHistory.contact.getPrimaryLabel().equals(callHistory.number));
        return isSipContact || (!(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()));
    }

    private void showReplaceNumberDialog(String existingNumber, String numberType, String newNumber, Contact contact, int whereToShow) {
        try {
            // The slot name is lower-cased in both title and message, so "Cell Number" reads as
            // "cell number" in each. Any failure while building or showing the dialog, such as a
            // missing context, is printed and no dialog appears.
            String title = getString(R.string.replace) + " " + numberType.toLowerCase() + " " + getString(R.string.number) + '?';
            String message = getString(R.string.contact_already_has) + " " + numberType.toLowerCase() + " "
                    + getString(R.string.number) + ", " + PhoneFormatter.format(existingNumber) + getString(R.string.replace_number_with)
                    + " " + PhoneFormatter.format(newNumber) + "?";

            replaceNumberDialog = new Dialog(getContext());
            replaceNumberDialog.setContentView(R.layout.custom_alert_dialog);
            replaceNumberDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView) replaceNumberDialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) replaceNumberDialog.findViewById(R.id.dialog_message)).setText(message);

            ((TextView) replaceNumberDialog.findViewById(R.id.dialog_cancel)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replaceNumberDialog.dismiss();
                        }
                    }
            );

            TextView yesTextView = replaceNumberDialog.findViewById(R.id.dialog_accept);
            yesTextView.setText(getString(R.string.replace));
            yesTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Writes the new number into the slot chosen by the same codes as
                            // selectNumber before closing the picker, so the activity receives the
                            // already updated contact.
                            switch (whereToShow) {
                                case 2:
                                    contact.setCellNumber(newNumber);
                                    break;
                                case 3:
                                    contact.setHomeNumber(newNumber);
                                    break;
                                default:
                                    contact.setWorkNumber(newNumber);
                                    break;
                            }
                            if (contactsBottomSheet != null)
                                contactsBottomSheet.dismiss();
                            if (getActivity() != null)
                                ((LinphoneActivity) getActivity()).addNumberToContact(contact, whereToShow, callHistory.number);
                            replaceNumberDialog.dismiss();
                        }
                    }
            );
            replaceNumberDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the picker adapters' listener with the tapped contact. The work, mobile and home
     * rows pass slot codes 1, 2 and 3 to selectNumber.
     */
    public void showNumberTypeDialog(Contact contact) {
        if (getContext() == null) return;
        View rootView = getLayoutInflater().inflate(R.layout.number_type_dialog, null);

        ((LinearLayout) rootView.findViewById(R.id.work_number)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNumber(1, contact);
                    }
                }
        );

        ((LinearLayout) rootView.findViewById(R.id.mobile_number)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNumber(2, contact);
                    }
                }
        );

        ((LinearLayout) rootView.findViewById(R.id.home_number)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNumber(3, contact);
                    }
                }
        );

        // A new sheet replaces the field on each call; selectNumber dismisses whichever one is
        // current.
        numberTypeDialog = new BottomSheetDialog(getContext());
        numberTypeDialog.setContentView(rootView);
        numberTypeDialog.show();
        // The window background and gravity are set after show, on the window the dialog already
        // holds.
        numberTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        numberTypeDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Any failure while building the picker is logged at debug level with its message, and no
     * sheet is shown.
     */
    public void showContactsBottomSheet() {
        try {
            createContactsBottomSheet();
        } catch (Exception e) {
            AppLog.debug("CHDetailsFragment", "showContactsBottomSheetDialog: " + e.getMessage());
        }
    }
}
