/*
 * Runs a bottom sheet for starting a new text conversation. It lists selectable contacts, collects
 * one or more recipients as removable chips, and opens the chat through LinphoneActivity.openChat
 * with a hashed session id. A contact row tap arrives through onEvent. A typed number arrives
 * through the filter box's Enter key, the new-number row or the continue button. Each path adds to
 * the parallel lists selectedContacts and selectedNumbers, then rebuilds the contact list without
 * the chosen entries. The sending number index stored under "Saved SMS Number" is changed only in
 * onCode and decides which number is shown, whether a group MMS warning appears, and whether
 * selection stops after one recipient. continueToConversation picks one to one or group and calls
 * createSessionId, which needs at least one selected number.
 */
package app.callhistory;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChatNumberAdapter;
import app.adapters.ContactAdapter;

import app.api.ApiManager;

import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;

import app.call.CodeListener;
import app.call.ContactComparator;
import app.call.EventListener;
import app.call.Label;

import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.OrganizationContact;
import app.calls.UserSession;

import app.util.AppLog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;

import com.yokonetworks.yokomobile.R;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Comparator;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

/**
 * Passed as the listener to both ContactAdapter and ChatNumberAdapter, so contact taps land in
 * onEvent and a chosen sending number lands in onCode.
 */
public class NewChatFragment extends BottomSheetDialogFragment implements EventListener, CodeListener {
    private ContactAdapter contactAdapter;
    private RelativeLayout newNumberLayout;
    private RelativeLayout smsBoxLayout;
    private RelativeLayout selectedUsersLayout;
    private EditText filterInput;
    private RecyclerView allUsersList;
    private TextView filterNumberText;
    private TextView sendSmsWithText;
    private TextView sendSmsTitle;
    /**
     * Holds only the indefinite group MMS warning, so setGroupMmsWarning(false) can dismiss it;
     * the short messages from showSnackbar are not kept.
     */
    private Snackbar snackbar;
    private View rootView;
    private CardView searchBar;
    private SharedPreferences preferences;
    /**
     * Set by onEvent from isServerContact of the last tapped contact. It hides the new-number row
     * while a selection exists, and it picks which selected number opens a group chat.
     */
    private boolean serverContactSelected = false;
    /**
     * Mirrors the selector dialog's checkbox and keeps its value each time the selector is
     * reopened.
     */
    private boolean makeDefaultSms = false;

    private ChipGroup chipGroup;

    /**
     * Filtered in onCreate from Account.favorites and Account.myContacts, skipping blank primary
     * labels; both stay empty when the account has no SMS numbers.
     */
    private ArrayList<Contact> serverContacts;
    private ArrayList<Contact> deviceContacts;

    /**
     * Recipients in the order chosen. The list is reassigned from buildSelectedList, so code must
     * not keep an older reference. selectedNumbers runs beside it and holds each recipient's
     * normalized number without duplicates.
     */
    private ArrayList<Contact> selectedContacts = new ArrayList<>();
    private final ArrayList<String> selectedNumbers = new ArrayList<>();
    private BottomSheetDialog numberSelectorDialog;
    /**
     * Copy of the stored preference, read in onCreate and updated by onCode.
     * savedNumberSupportsMms uses this copy, while the other checks reread the preference.
     */
    private int savedSmsNumberIndex = 0;

    /**
     * Falls back to the first SMS number when the stored index is out of range, so getSmsNumbers()
     * must be non-null and non-empty; onCreateView calls this only in that case.
     */
    private String getSmsNumberDisplay(){
        int index = SecurePrefs.getIntSafe(preferences,"Saved SMS Number", 0);

        ContactNumber smsContact = (index >= 0 && index < UserSession.instance.getSmsNumbers().size())
                        ? UserSession.instance.getSmsNumbers().get(index)
                        : UserSession.instance.getSmsNumbers().get(0);

        return PhoneFormatter.format(smsContact.getNumber());
    }

    /**
     * Forwards every window focus change to LinphoneService.setWindowFocused. onDismiss additionally passes
     * false.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            AppLog.debug("NewChatFrag", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    /**
     * Builds the parties of the conversation as strings, sorts them with String.compareTo,
     * concatenates them, strips commas and hashes the result with ApiManager.hashString. Sorting
     * means the same parties give the same id in any pick order. A first selected number that is
     * blank or ten or more characters long takes the phone path; a shorter one takes the server
     * contact path. Reads selectedNumbers.get(0), so at least one number must be selected.
     */
    private String createSessionId(boolean oneToOneConvo){
        if(!oneToOneConvo){
            ArrayList<String> domainStrings = new ArrayList<>();
            // Phone group: the saved SMS number, or the first one when the stored index is out of
            // range, plus each normalized selected number not already present. With no SMS numbers
            // nothing is added before hashing.
            if(selectedNumbers.get(0) == null || selectedNumbers.get(0).equals("") || selectedNumbers.get(0).length() >= 10) {
                AppLog.debug("NewChatFragment", "group convo, phone contact");
                if(UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
                    int smsIndex = SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0);
                    if (smsIndex < 0 || smsIndex >= UserSession.instance.getSmsNumbers().size()) {
                        smsIndex = 0;
                    }
                    domainStrings.add(UserSession.instance.getSmsNumbers().get(smsIndex).getNumber());

                    for (String numberString : selectedNumbers) {
                        String cleanNumber = normalizeNumber(numberString);
                        if (!domainStrings.contains(cleanNumber)) {
                            domainStrings.add(cleanNumber);
                        }
                    }
                }
            } else {
                // Server group: the domain, user@domain and one comma-joined string of the
                // normalized numbers; the commas vanish in the replaceAll after concatenation.
                AppLog.debug("NewChatFragment", "group convo, server contact");
                domainStrings.add(UserSession.getDomain());
                domainStrings.add(UserSession.getUserName() + "@" + UserSession.getDomain());

                domainStrings.add(joinSelectedNumbers());
            }

            // Digits sort before capital letters here, for example "201@D", "D" and "U@D" keep
            // that order whatever order they were added in.
            domainStrings.sort(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });


            // Parts are joined with no separator, so the hash input is one continuous string.
            String domainString = "";
            for(int i = 0; i < domainStrings.size(); i++){
                domainString += domainStrings.get(i);
            }

            domainString = domainString.replaceAll(",", "");
            AppLog.log("Session id created");
            return ApiManager.hashString(domainString);
        } else {
            ArrayList<String> domainStrings = new ArrayList<>();

            // Example with domain D, user U and extension 201: the strings D, U@D and 201@D sort
            // to 201@D, D, U@D, and "201@DDU@D" is hashed.
            if(selectedNumbers.get(0) != null && !selectedNumbers.get(0).equals("") && selectedNumbers.get(0).length() < 10) {
                AppLog.debug("NewChatFragment", "1v1 convo, server contact");
                domainStrings.add(UserSession.getDomain());
                domainStrings.add(UserSession.getUserName() + "@" + UserSession.getDomain());

                domainStrings.add(selectedNumbers.get(0) + "@" + UserSession.getDomain());
            } else {
                // Any other first number, for example the 11 digit 15550001111, is a phone
                // conversation.
                addConversationNumbers(domainStrings, selectedNumbers.get(0));
            }

            domainStrings.sort(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });

            String domainString = "";
            for(int i = 0; i < domainStrings.size(); i++){
                domainString += domainStrings.get(i);
            }

            domainString = domainString.replaceAll(",", "");
            AppLog.log("Session id created, 1v1 convo");

            return ApiManager.hashString(domainString);
        }
    }

    // Adds the numbers and domain strings identifying a one to one conversation with a phone number
    private void addConversationNumbers(ArrayList<String> domainStrings, String number){
        AppLog.debug("NewChatFragment", "1v1 convo, phone number");
        // The number passed in comes from selectedNumbers, which callers fill through
        // normalizeNumber; a ten digit value still gets a leading 1 here, so 5550001111 becomes
        // 15550001111. The saved SMS number is used when its index is in range, otherwise the
        // first one, and it is left out when the account has none.
        int index = SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0);
        ContactNumber smsNumber;
        if(UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
            if(index >= 0 && index < UserSession.instance.getSmsNumbers().size()) {
                smsNumber = UserSession.instance.getSmsNumbers().get(index);
            } else {
                smsNumber = UserSession.instance.getSmsNumbers().get(0);
            }
        } else {
            smsNumber = null;
        }

        domainStrings.add(number.length() == 10 ? "1" + number : number);
        if(smsNumber != null) {
            domainStrings.add(smsNumber.getNumber());
        }
        domainStrings.add(UserSession.getUserName() + "@" + UserSession.getDomain());
        domainStrings.add(UserSession.getDomain());
    }

    /**
     * No arguments are stored; all state is rebuilt in onCreate from UserSession, Account and the
     * preferences.
     */
    public static NewChatFragment newInstance(){
        return new NewChatFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opens the sheet fully expanded with no expanded offset and turns off dragging, so the
        // sheet closes only through dismiss or cancel. The window resizes for the soft keyboard.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        dialog.getBehavior().setExpandedOffset(0);

        dialog.setCancelable(true);
        dialog.getBehavior().setFitToContents(false);

        // Cancelling, by back or an outside touch, goes through dismiss() so onDismiss runs its
        // listener cleanup.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismiss();
            }
        });

        dialog.getBehavior().setDraggable(false);
        return dialog;
    }


    /**
     * Keeps digits only and prefixes 1 to exactly ten digits: "(555) 000-1111" becomes
     * "15550001111". An 11 digit or 3 digit result is returned unchanged, and null or empty input
     * gives an empty string.
     */
    private String normalizeNumber(String number){
        if(number == null || number.equals("") || number.length() == 0){
            return "";
        }
        String result = number.replaceAll("\\D", "");
        if(result.length() == 10){
            result = "1" + result;
        }

        return result;
    }

    /**
     * Uses contains against each of the account's SMS numbers, so any digit string found inside
     * one of them counts as own. With no SMS numbers nothing counts as own.
     */
    private boolean isOwnNumber(String number){
        if(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return false;
        }

        for(ContactNumber n : UserSession.instance.getSmsNumbers()){
            if(n.getNumber().contains(number)){
                return true;
            }
        }

        return false;
    }

    /**
     * With no SMS numbers any index passes. Otherwise the index must be in range, and that number
     * must be group MMS capable and also accepted by UserSession.isMmsCapable.
     */
    private boolean isSmsNumberValid(int index){
        if(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()){
            return true;
        }

        if(index < 0 || index >= UserSession.instance.getSmsNumbers().size()){
            return false;
        }

        ContactNumber selectedNumber = UserSession.instance.getSmsNumbers().get(index);
        if(selectedNumber.isGroupMmsCapable() && UserSession.instance.isMmsCapable(selectedNumber)){
            return true;
        }

        return false;
    }

    /**
     * Shows the account's SMS numbers in a second bottom sheet. onCode dismisses
     * numberSelectorDialog after a choice, so that field must be set here before any choice
     * arrives. The checkbox only updates makeDefaultSms.
     */
    private void showSmsNumberSelector(){
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.sms_selector_layout, null);
        RecyclerView recyclerView = dialogView.findViewById((R.id.number_list));
        ChatNumberAdapter numberListAdapter = new ChatNumberAdapter(this, getSmsNumberItems());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(numberListAdapter);

        CheckBox checkBox = dialogView.findViewById(R.id.make_default_checkbox);
        checkBox.setChecked(makeDefaultSms);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                makeDefaultSms = isChecked;
                checkBox.setChecked(makeDefaultSms);
            }
        });

        numberSelectorDialog = new BottomSheetDialog(getContext());
        numberSelectorDialog.setContentView(dialogView);
        numberSelectorDialog.show();
    }

    /**
     * Appends normalized numbers and puts a comma after entry i while i is at most
     * selectedContacts.size() - 2. For three contacts with numbers 201, 202 and 203 the result is
     * "201,202,203"; createSessionId removes the commas later.
     */
    private String joinSelectedNumbers(){
        String selectedNumString = "";
        for(int i = 0; i < selectedNumbers.size(); i++){
            selectedNumString += normalizeNumber(selectedNumbers.get(i));
            if(i <= selectedContacts.size() - 2){
                selectedNumString += ",";
            }
        }

        return selectedNumString;
    }

    /**
     * Does nothing when getDialog() or its window is null.
     */
    private void showSnackbar(String message){
        if(this.getDialog() == null || this.getDialog().getWindow() == null){
            return;
        }

        AppLog.debug("NewChatFrag", "Showing snackbar with message: " + message);
        // Anchored to the SMS box so the message appears above it rather than over it.
        Snackbar.make(this.getDialog().getWindow().getDecorView(), message, Snackbar.LENGTH_LONG)
                .setAnchorView(smsBoxLayout)
                .show();
    }

    /**
     * true shows an indefinite warning that stays until dismissed; false dismisses the stored one.
     * Like showSnackbar, it returns early when the dialog has no window yet, and then nothing is
     * shown or dismissed.
     */
    private void setGroupMmsWarning(boolean showWarning){
        if(this.getDialog() == null || this.getDialog().getWindow() == null){
            return;
        }

        if(showWarning){
            snackbar = Snackbar.make(this.getDialog().getWindow().getDecorView(), getString(R.string.number_does_not_support_group_mms), Snackbar.LENGTH_INDEFINITE)
                    .setAnchorView(smsBoxLayout);

            snackbar.show();
        } else{
            if(snackbar != null){
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    /**
     * Runs after a typed number is added. It rebuilds the choices from server, organization and
     * device contacts minus the selection. It moves straight to continueToConversation when no
     * group can be formed: group chat off, API below 41, or a first recipient label of ten or more
     * characters while the saved number lacks MMS support or fails isSmsNumberValid. Reads
     * selectedContacts.get(0), so the selection must not be empty.
     */
    private void refreshSelection(){
        filterInput.setText("");

        selectedUsersLayout.setVisibility(View.VISIBLE);
        if(selectedContacts.size() > 0) {
            sendSmsTitle.setText(R.string.add_to_sms_group);

        } else {
            sendSmsTitle.setText(R.string.send_sms);
        }
        ArrayList<Contact> allContacts;
        // Server contacts are offered only while contactsEnabled is false; organization contacts
        // are offered only when the account has SMS numbers.
        if(!UserSession.instance.contactsEnabled){
            allContacts = new ArrayList<>(excludeOwnNumber(Account.serverContacts));

            allContacts.addAll(serverContacts);
        } else {
            allContacts = new ArrayList<>();
        }
        if(hasSmsNumbers()){
            allContacts.addAll(OrganizationContact.contacts);
        }

        allContacts.addAll(deviceContacts);

        // Relies on Contact equality to drop entries that are already chosen.
        allContacts.removeAll(selectedContacts);

        allContacts.sort(new ContactComparator(1, true));

        setContactList(allContacts);

        Contact first = selectedContacts.get(0);

        if(!UserSession.instance.groupChatEnabled || (first != null && first.getPrimaryLabel().length() >= 10 && !savedNumberSupportsMms()) || !UserSession.isApiVersionFortyOnePlus() || (!isSavedSmsNumberUsable() && first != null && first.getPrimaryLabel().length() >= 10)){
            continueToConversation();
        }
    }

    // Looks up contact of String number. If the contact exists, add it to the selected list (if not already selected). Otherwise, creates a contact with just the phone number parameter
    // Returns the updated selected contact list
    private ArrayList<Contact> buildSelectedList(String filterText, boolean showSnackbar){
        // Works on a copy, so selectedContacts is unchanged until the caller assigns the result
        // back.
        ArrayList<Contact> contacts = new ArrayList<>(selectedContacts);
        if(filterText == null || filterText.length() == 0){
            return contacts;
        }

        Contact c;
        // findContact runs again for the check and for the add. A found contact that is already
        // selected falls to the else branch, where a new OrganizationContact built from the text
        // is added only if no selected contact has that exact primary label.
        if(ContactUtility.findContact(filterText) != null && !selectedContacts.contains(ContactUtility.findContact(filterText))){
            c = ContactUtility.findContact(filterText);
            contacts.add(c);
        } else {
            OrganizationContact orgCon = new OrganizationContact(filterText, null, null, filterText, null, null, null,
                    null, null, null, null, null,"");
            if(!isAlreadySelected(filterText)){
                contacts.add(orgCon);
            }
        }

        // When showSnackbar is true, loadAvatar adds a chip for the last entry of the returned
        // list.
        if(showSnackbar) {
            loadAvatar(contacts.get(contacts.size() - 1));
        }
        return contacts;
    }

    private boolean isAlreadySelected(String number){
        for(Contact c : selectedContacts){
            if(c.getPrimaryLabel().equals(number)){
                return true;
            }
        }

        return false;
    }

    private boolean isValidNumber(String data){
        // Digits only, so spaces, dashes or a plus sign fail.
        if(!data.matches("[0-9]+")){
            return false;
        }


        // With SMS numbers any digit string passes. Without them only strings shorter than ten
        // digits pass, and only while the filtered list still shows a contact. For example "201"
        // passes with a row shown, while "5550001111" fails.
        if(hasSmsNumbers()) {
            return true;
        }

        return data.length() < 10 && contactAdapter.getItemCount() > 0;
    }

    private boolean hasSmsNumbers(){
        return UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty();
    }

    /**
     * Reads the cached savedSmsNumberIndex rather than the preference. It is false with no SMS
     * numbers or with an index past the end of the list.
     */
    private boolean savedNumberSupportsMms(){
        if(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()){
            return false;
        }

        if(savedSmsNumberIndex >= UserSession.instance.getSmsNumbers().size()){
            return false;
        }
        return UserSession.instance.getSmsNumbers().get(savedSmsNumberIndex).isGroupMmsCapable();
    }

    /**
     * False when there are no SMS numbers, whereas isSmsNumberValid returns true in that case.
     */
    private boolean isSavedSmsNumberUsable(){
        if(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()){
            return false;
        }

        return isSmsNumberValid(SecurePrefs.getIntSafe(preferences,"Saved SMS Number", 0));
    }

    // Clears the selection and shows all contacts
    private void resetContactList(){
        // Called from onCode, so a selection made under the previous sending number is dropped
        // together with its numbers.
        selectedContacts.clear();
        selectedNumbers.clear();
        selectedUsersLayout.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        sendSmsTitle.setText(R.string.send_sms);

        ArrayList<Contact> allContacts;
        if (!UserSession.instance.contactsEnabled) {
            allContacts = new ArrayList<>(excludeOwnNumber(Account.serverContacts));
            allContacts.addAll(serverContacts);
        } else {
            allContacts = new ArrayList<>();
        }

        if (hasSmsNumbers()) {
            allContacts.addAll(OrganizationContact.contacts);
        }

        allContacts.addAll(deviceContacts);
        allContacts.sort(new ContactComparator(1, true));
        contactAdapter.setContacts(allContacts, true, getContext());
    }

    /**
     * One Label per SMS number in list order, matching the indexes that onCode uses with
     * getSmsNumbers().
     */
    private ArrayList<Label> getSmsNumberItems(){
        ArrayList<Label> items = new ArrayList<>();
        if(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()){
            return items;
        }

        for(int i = 0; i < UserSession.instance.getSmsNumbers().size(); i++){
            items.add(new Label(UserSession.instance.getSmsNumbers().get(i).getNumber()));
        }
        return items;
    }

    // Checks if the provided contact is a server contact
    private boolean isServerContact(Contact c){
        // True for an Account whose primary label is non-blank and shorter than ten characters;
        // labels of ten or more characters are handled as phone recipients.
        return c instanceof Account && c.getPrimaryLabel() != null && !c.getPrimaryLabel().equals("") && c.getPrimaryLabel().length() < 10;
    }


    /**
     * Called from a chip's close icon. It removes the contact and its normalized number. With
     * nothing left it restores the full list and the search bar.
     */
    public void removeContact(Contact contactToRemove){
        selectedContacts.remove(contactToRemove);
        selectedNumbers.remove(normalizeNumber(contactToRemove.getPrimaryLabel()));

        if(selectedContacts.size() == 0){
            selectedUsersLayout.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            sendSmsTitle.setText(R.string.send_sms);

            ArrayList<Contact> allContacts;
            if(!UserSession.instance.contactsEnabled) {
                allContacts = new ArrayList<>(excludeOwnNumber(Account.serverContacts));
                allContacts.addAll(serverContacts);
            } else {
                allContacts = new ArrayList<>();
            }
            if(hasSmsNumbers()){
                allContacts.addAll(OrganizationContact.contacts);
            }

            allContacts.addAll(deviceContacts);
            allContacts.sort(new ContactComparator(1, true));
            contactAdapter.setContacts(allContacts, true, getContext());
        } else {
            // With recipients left, the choices follow the first remaining one. A server contact
            // gets the other server contacts when it is in Account.serverContacts and
            // contactsEnabled is false, or the favorites when it is in Account.favorites, or
            // otherwise the device contacts. Any other recipient gets the organization contacts.
            sendSmsTitle.setText(R.string.add_to_sms_group);
            Contact addedContact = selectedContacts.get(0);
            ArrayList<Contact> allContacts = new ArrayList<>();
            if(isServerContact(addedContact)){
                if(!UserSession.instance.contactsEnabled && Account.serverContacts.contains(addedContact)) {
                    allContacts.addAll(excludeOwnNumber(Account.serverContacts));
                } else if(!UserSession.instance.contactsEnabled && isInFavorites(addedContact)){
                    allContacts.addAll(serverContacts);
                } else {
                    allContacts.addAll(deviceContacts);
                }
            } else {
                allContacts.addAll(OrganizationContact.contacts);
            }

            allContacts.removeAll(selectedContacts);
            allContacts.sort(new ContactComparator(1, true));

            setContactList(allContacts);
        }
    }

    // Compares primary labels to check whether or not a contact is in Account.favorites
    private boolean isInFavorites(Contact con){
        for(Contact c : Account.favorites){
            if(c.getPrimaryLabel().equals(con.getPrimaryLabel())){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onEvent(Contact contact) {
        selectedUsersLayout.setVisibility(View.VISIBLE);
        filterInput.setText("");
        AppLog.debug("Contact clicked", contact.getPrimaryLabel());
        if(!selectedContacts.contains(contact)){
            selectedContacts.add(contact);
        }


        if(!selectedNumbers.contains(normalizeNumber(contact.getPrimaryLabel()))) {
            selectedNumbers.add(normalizeNumber(contact.getPrimaryLabel()));
        }

        // A server contact narrows the list to the other server contacts, or to device contacts;
        // any other contact gets organization, device and, if contactsEnabled is false, favorite
        // contacts.
        if(isServerContact(contact)){
            ArrayList<Contact> lst;
            if(!UserSession.instance.contactsEnabled && Account.serverContacts.contains(contact)){
                 // excludeOwnNumber returns a copy, so the removals below leave Account.serverContacts
                 // itself unchanged.
                 lst = excludeOwnNumber(Account.serverContacts);
            } else {
                lst = deviceContacts;
            }
            lst.remove(contact);
            lst.removeAll(selectedContacts);
            lst.sort(new ContactComparator(1, true));
            setContactList(lst);
            serverContactSelected = true;

            // Continues at once when no group can be formed with this contact: group chat off, API
            // below 41, or a label of ten or more characters while the saved number lacks MMS
            // support or fails isSmsNumberValid. A short server label stops selection only for the
            // first two reasons.
            if(!UserSession.instance.groupChatEnabled || (contact.getPrimaryLabel().length() >= 10 && !savedNumberSupportsMms()) || !UserSession.isApiVersionFortyOnePlus() || (!isSavedSmsNumberUsable() && contact.getPrimaryLabel().length() >= 10)){
                continueToConversation();
            }
        } else {
            ArrayList<Contact> lst = new ArrayList<>(OrganizationContact.contacts);
            lst.addAll(deviceContacts);
            if (!UserSession.instance.contactsEnabled) {
                lst.addAll(serverContacts);
            }
            lst.remove(contact);
            lst.removeAll(selectedContacts);
            lst.sort(new ContactComparator(1, true));
            setContactList(lst);
            serverContactSelected = false;

            // If group messaging isn't possible, continue to conversation. Otherwise, continue to let user add more people
            if(!savedNumberSupportsMms() || !UserSession.instance.groupChatEnabled || !UserSession.isApiVersionFortyOnePlus() || !isSavedSmsNumberUsable()){
                continueToConversation();
            }
        }

        // The avatar loads asynchronously, so the chip can appear after the list has already
        // changed.
        loadAvatar(contact);
    }


    /**
     * Returns a new list without the last entry whose primary label contains the user name;
     * earlier matches stay, and the input list is not changed.
     */
    private ArrayList<Contact> excludeOwnNumber(ArrayList<Contact> contacts){
        ArrayList<Contact> contactsExcluded = new ArrayList<>(contacts);
        int accountIndex = -1;

        for(int i = 0; i < contactsExcluded.size(); i++){
            if(contactsExcluded.get(i).getPrimaryLabel().contains(UserSession.getUserName())){
                accountIndex = i;
            }
        }

        if(accountIndex != -1){
            contactsExcluded.remove(accountIndex);
        }

        return contactsExcluded;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        savedSmsNumberIndex = SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0);
        deviceContacts = getDeviceContacts();
        serverContacts = getServerContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_chat, container, false);
        filterInput = rootView.findViewById(R.id.new_chat_filter);
        filterNumberText = rootView.findViewById(R.id.new_chat_filter_number);
        sendSmsWithText = rootView.findViewById(R.id.send_sms_with);
        newNumberLayout = rootView.findViewById(R.id.new_chat_new_number_layout);
        sendSmsTitle = rootView.findViewById(R.id.send_sms_title);
        chipGroup = rootView.findViewById(R.id.chipGroup);

        ImageView closeNewChat = rootView.findViewById(R.id.close_new_chat);
        ImageView toConvo = rootView.findViewById(R.id.continue_new_chat);
        searchBar = rootView.findViewById(R.id.new_chat_searchbar);
        ImageView downArrow = rootView.findViewById(R.id.chat_message_list_down_arrow);

        // Enter adds the trimmed text as a selection if it is a valid number other than the
        // user's own; otherwise the text is cleared and a snackbar says why. Returning false
        // leaves the key event unconsumed, so the EditText still handles it.
        filterInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_ENTER && !filterInput.getText().toString().equals("")){
                    String filterTextString = filterInput.getText().toString().trim();
                    if(!isValidNumber(filterTextString) || isOwnNumber(filterTextString)){
                        filterInput.setText("");
                        showSnackbar(isOwnNumber(filterTextString) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
                        return false;
                    }
                    // Reassigns the selection with the typed number added and its chip loaded.
                    selectedContacts = buildSelectedList(filterTextString, true);

                    if(!selectedNumbers.contains(normalizeNumber(filterTextString))){
                        selectedNumbers.add(normalizeNumber(filterTextString));
                    }

                    // refreshSelection also clears the box and may go straight to the
                    // conversation.
                    refreshSelection();
                    filterInput.setText("");
                }
                return false;
            }
        });

        toConvo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AppLog.debug("NewChatFrag", "onClick: Continue to convo");
                String filterTextString = filterInput.getText().toString().trim();
                // If there is no number to add and one or more contacts are selected or there is one valid number in edittext to add, continue to convo
                if((filterTextString.equals("") || (isValidNumber(filterTextString) && !isOwnNumber(filterTextString)))){
                    // A valid typed number with an existing selection is added first, and
                    // refreshSelection may then continue to the conversation by itself.
                    if(selectedContacts.size() > 0 && !filterTextString.equals("")){
                        String filterText = filterInput.getText().toString().trim();
                        selectedContacts = buildSelectedList(filterText, false);

                        if(!selectedNumbers.contains(normalizeNumber(filterText))) {
                            selectedNumbers.add(normalizeNumber(filterText));
                        }

                        refreshSelection();
                        filterInput.setText("");
                    }
                    // Stops when the sheet is already gone, as happens after refreshSelection has
                    // continued on its own.
                    if (getDialog() == null || !getDialog().isShowing()) return;
                    // dismiss() runs first; continueToConversation then works from the selection
                    // and the filter text still held in the fields.
                    dismiss();
                    continueToConversation();
                } else {
                    filterInput.setText("");
                    showSnackbar(isOwnNumber(filterTextString) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
                }
            }
        });

        closeNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Uses the same checks as the Enter key but does not require non-empty text, so empty
        // input fails isValidNumber and shows the invalid number message.
        newNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = filterInput.getText().toString().trim();
                if(isValidNumber(number) && !isOwnNumber(number)){
                    selectedContacts = buildSelectedList(number, true);

                    if(!selectedNumbers.contains(normalizeNumber(number))) {
                        selectedNumbers.add(normalizeNumber(number));
                    }

                    refreshSelection();
                    filterInput.setText("");
                } else {
                    filterInput.setText("");
                    showSnackbar(isOwnNumber(number) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
                }
            }
        });

        allUsersList = rootView.findViewById(R.id.all_users_rv);
        selectedUsersLayout = rootView.findViewById(R.id.selected_users_view);
        smsBoxLayout = rootView.findViewById(R.id.layout_sms_box);
        chipGroup = rootView.findViewById(R.id.chipGroup);

        // No SMS numbers hides the SMS box. One number shows it without a selector. Several make
        // the box open the selector, with the arrow as the hint.
        if(UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()){
            smsBoxLayout.setVisibility(View.GONE);
        } else if(UserSession.instance.getSmsNumbers().size() == 1){
            sendSmsWithText.setText(getString(R.string.sending_sms_using) + " " + getSmsNumberDisplay());
            smsBoxLayout.setClickable(false);
            downArrow.setVisibility(View.INVISIBLE);
        } else {
            sendSmsWithText.setText(getString(R.string.sending_sms_using) + " " + getSmsNumberDisplay());
            smsBoxLayout.setClickable(true);
            smsBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSmsNumberSelector();
                }
            });
            downArrow.setVisibility(View.VISIBLE);
        }

        // Builds the same first list as resetContactList: server contacts unless contactsEnabled,
        // organization contacts with SMS numbers, then device contacts, sorted.
        ArrayList<Contact> allContacts;
        if(!UserSession.instance.contactsEnabled) {
            allContacts = new ArrayList<>(excludeOwnNumber(Account.serverContacts));
            allContacts.addAll(serverContacts);
        } else {
            allContacts = new ArrayList<>();
        }

        // If the account has SMS numbers, include organization contacts
        if(hasSmsNumbers()){
            allContacts.addAll(OrganizationContact.contacts);
        }
        allContacts.addAll(deviceContacts);
        allContacts.sort(new ContactComparator(1, true));

        setContactList(allContacts);
        // Registered here and in onResume; removed in onPause, onDismiss and onDestroy.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        // Warns at once when the stored sending number cannot carry group MMS or its index is out
        // of range.
        if(!isSmsNumberValid(SecurePrefs.getIntSafe(preferences,"Saved SMS Number", 0))){
            setGroupMmsWarning(true);
        }

        return rootView;
    }

    // Populates recyclerview with contacts
    private void setContactList(ArrayList<Contact> contacts){
        // Does nothing when the fragment has no activity; onResume then builds the adapter itself
        // because contactAdapter is still null.
        if(getActivity() == null){
            return;
        }

        // The empty filter shows the whole given list before any text is typed.
        contactAdapter = new ContactAdapter(contacts, this, true, getContext());
        contactAdapter.getFilter().filter("");
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                contactAdapter.getFilter().filter(charSequence);
                filterNumberText.setText(charSequence);
                // The new-number row appears only for digit-only text, only when no server contact
                // was last selected or nothing is selected, and only for accounts with SMS
                // numbers.
                if(charSequence.length() != 0 && charSequence.toString().matches("[0-9]+")){
                    if(!serverContactSelected || selectedContacts.size() <= 0) {
                        if(hasSmsNumbers()) {
                            newNumberLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        newNumberLayout.setVisibility(View.GONE);
                    }
                } else {
                    newNumberLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        allUsersList.setHasFixedSize(true);
        allUsersList.setLayoutManager(new LinearLayoutManager(getContext()));
        allUsersList.setAdapter(contactAdapter);
    }

    private ArrayList<Contact> getDeviceContacts(){
        ArrayList<Contact> deviceCons = new ArrayList<>();

        // With no SMS numbers, device contacts are never offered.
        if(!hasSmsNumbers()){
            return deviceCons;
        }

        for(int i = 0; i < Account.myContacts.size(); i++){
            Contact deviceContact = Account.myContacts.get(i);
            if(deviceContact.getPrimaryLabel() == null || deviceContact.getPrimaryLabel().equals("")){
                continue;
            }

            deviceCons.add(deviceContact);
        }

        return deviceCons;
    }

    private ArrayList<Contact> getServerContacts(){
        ArrayList<Contact> lst = new ArrayList<>();

        // Same rule for favorites: without SMS numbers none are offered.
        if(!hasSmsNumbers()){
            return lst;
        }

        for(int i = 0; i < Account.favorites.size(); i++){
            Contact accountCon = Account.favorites.get(i);
            if(accountCon.getPrimaryLabel() == null || accountCon.getPrimaryLabel().equals("")){
                continue;
            }

            lst.add(accountCon);
        }

        return lst;
    }

    private void loadAvatar(Contact contact){
        if(getContext() == null){
            return;
        }

        // An empty URL or avatars turned off go straight to the default image, so every added
        // contact still gets a chip.
        if(contact.getAvatarUrl() == null || contact.getAvatarUrl().equals("") || !ImageLoader.isAvatarEnabled(getContext())){
            loadDefaultAvatar(contact);
            return;
        }

        ImageLoader.load(new ImageLoader.ImageRequestBuilder(getContext())
                .url(contact.getAvatarUrl())
                .error(R.drawable.gravitar_default)
                .circleCrop(true)
                .listener(new RequestListener<Drawable>(){
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadDefaultAvatar(contact);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable drawable) {

                    }

                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        // The chip is added only when the drawable arrives, from this target's
                        // callback.
                        addContactChip(drawable, contact);
                    }
                })
        );
    }

    private void loadDefaultAvatar(Contact contact){
        if(getContext() != null){
            // Requests only the default image with a circle crop and adds the chip when the target
            // receives it; nothing happens without a context.
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(getContext())
                    .placeholder(R.drawable.gravitar_default)
                    .circleCrop(true)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }

                        @Override
                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            addContactChip(drawable, contact);
                        }
                    })
            );
        }
    }

    // Creates a new chip using the chip displayname and the given drawable
    private void addContactChip(Drawable avatar, Contact addedContact){
        if(getContext() != null) {
            Chip chip = new Chip(getContext());
            // The display name goes through PhoneFormatter, so a contact shown only as a number
            // appears formatted.
            chip.setText(PhoneFormatter.format(addedContact.getDisplayName(getContext())));
            chip.setChipBackgroundColorResource(R.color.light_grey_color);
            chip.setCloseIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
            chip.setCloseIconVisible(true);
            // Closing a chip removes its view and, through removeContact, the matching recipient
            // and number.
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chipGroup.removeView(chip);
                    removeContact(addedContact);
                }
            });
            chip.setChipIcon(avatar);
            chipGroup.addView(chip);
        }
    }


    @Override
    public void onDestroy() {
        // Exceptions, such as a null rootView when no view was created, are caught and printed so
        // destruction can continue.
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removes the listener, then reports lost focus to LinphoneService because no further
        // focus events will arrive.
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e){
            e.printStackTrace();
        }
        LinphoneService.setWindowFocused(false);

        super.onDismiss(dialog);
        // The dismissal is passed on to the host activity only if it implements
        // DialogInterface.OnDismissListener.
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        try {
            // Removed here and re-added in onResume. The cast below requires a LinphoneActivity
            // host.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
        ((LinphoneActivity)getActivity()).invalidateToolbarMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the adapter only when setContactList never created one, and reloads the contact
        // lists if onCreate left them null.
        if(contactAdapter == null){
            if(serverContacts == null) {
                serverContacts = getServerContacts();
            }
            if(deviceContacts == null){
                deviceContacts = getDeviceContacts();
            }

            ArrayList<Contact> allContacts;
            if(!UserSession.instance.contactsEnabled) {
                allContacts = new ArrayList<>(Account.serverContacts);
                allContacts.addAll(serverContacts);
            } else {
                allContacts = new ArrayList<>();
            }

            if(hasSmsNumbers()){
                allContacts.addAll(OrganizationContact.contacts);
            }
            allContacts.addAll(deviceContacts);
            allContacts.sort(new ContactComparator(1, true));
            contactAdapter = new ContactAdapter(allContacts, this, true, getContext());
            allUsersList.setHasFixedSize(true);
            allUsersList.setLayoutManager(new LinearLayoutManager(getContext()));
            allUsersList.setAdapter(contactAdapter);
        }

        if(rootView != null){
            // Removing before adding keeps a single registration, even though onCreateView has
            // already added the listener.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }

        AppLog.debug("NewChatFragment","onResume");
        ((LinphoneActivity)getActivity()).newChatOpen = true;
        ((LinphoneActivity)getActivity()).invalidateOptionsMenu();
        // Assumes the dialog exists; it reapplies the keyboard resize mode each time the sheet
        // resumes.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LinphoneActivity)getActivity()).invalidateToolbarMenu();
    }
    /**
     * There are four paths. Nothing selected and nothing typed calls dismiss(). Typed text with no
     * selection opens a one to one conversation with that text. Typed text with a selection adds
     * it to the group. Otherwise the existing selection decides between one to one and group.
     */
    public void continueToConversation(){
        if(selectedContacts.size() == 0 && filterInput.getText().toString().trim().equals("")){
            dismiss();
        } else {
            AppLog.debug("NewChatFrag", "Is server contact" + serverContactSelected);
            if (!filterInput.getText().toString().trim().equals("")) {
                String filterText = filterInput.getText().toString().trim();
                AppLog.debug("NewChatFrag", "continueToConversation: Number from filterText: " + filterText);
                // An invalid or own typed number clears the box and shows the reason instead of
                // continuing.
                if(isValidNumber(filterText) && !isOwnNumber(filterText)) {

                    // Add the number typed in the filter box
                    if (selectedContacts != null && selectedContacts.size() == 0) {
                        // With no selection, the typed number alone becomes the one to one chat,
                        // and the session id is built from it.
                        selectedContacts = buildSelectedList(filterText, false);
                        if (!selectedNumbers.contains(normalizeNumber(filterText))) {
                            selectedNumbers.add(normalizeNumber(filterText));
                        }
                        dismiss();
                        ((LinphoneActivity) getActivity()).openChat(filterText, null, createSessionId(true));
                    } else {
                        // With a selection, the typed number joins it with a chip, and
                        // refreshSelection decides whether to continue.
                        selectedContacts = buildSelectedList(filterText, true);

                        if (!selectedNumbers.contains(normalizeNumber(filterText))) {
                            selectedNumbers.add(normalizeNumber(filterText));
                        }
                        refreshSelection();
                    }
                } else {
                    filterInput.setText("");
                    showSnackbar(isOwnNumber(filterText) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
                }
            } else if (selectedContacts.size() == 1) {
                AppLog.debug("Continue to convo", selectedContacts.get(0).getDisplayName(getContext()));
                dismiss();
                ((LinphoneActivity) getActivity()).openChat(selectedNumbers.get(0), null, createSessionId(true));
            } else {
                // Only selectedContacts is sorted; selectedNumbers keeps selection order and is
                // what openChat receives.
                selectedContacts.sort(new ContactComparator(5, true));

                // If a server contact was selected
                if (serverContactSelected) {
                    // A group chat opens with the whole number list and a group session id; its
                    // first argument is the first selected number after a server contact tap and
                    // the second number otherwise.
                    dismiss();
                    ((LinphoneActivity) getActivity()).openChat(selectedNumbers.get(0), selectedNumbers, createSessionId(false));
                } else {
                    dismiss();
                    ((LinphoneActivity) getActivity()).openChat(selectedNumbers.get(1), selectedNumbers, createSessionId(false));
                }
            }
        }
    }

    @Override
    public void onCode(int index) {
        savedSmsNumberIndex = index;
        preferences.edit().putInt("Saved SMS Number", index).apply();
        String smsSending = getString(R.string.sending_sms_using) + " " + PhoneFormatter.format(UserSession.instance.getSmsNumbers().get(index).getNumber());
        sendSmsWithText.setText(smsSending);
        numberSelectorDialog.dismiss();

        ContactNumber selectedNumber = UserSession.instance.getSmsNumbers().get(index);
        setGroupMmsWarning(!selectedNumber.isGroupMmsCapable());

        resetContactList();
    }

}
