/*
 * Reads the device contacts that have a phone number from the Android contacts provider and turns
 * each one into an OrganizationContact carrying normalised numbers, joined e-mail addresses and
 * labelled extra numbers. Each contact is added to the shared OrganizationContact.contacts list
 * and indexed by number in OrganizationContact.contactIndex. fetchPhoneContacts does this on a
 * single background thread, hands each contact to a callback and then asks the call history screen
 * to refresh on the UI thread. loadPhoneContacts does a similar scan synchronously. findContact
 * resolves a number or SIP-style address against the Account indexes and the phone-contact index,
 * retrying an 11-digit number that starts with '1' without that digit and with a '+' prefix.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.yokonetworks.yokomobile.R;

import app.calls.Account;
import app.calls.Contact;
import app.calls.OrganizationContact;
import app.util.AppLog;
import app.viewmodel.ContactCallback;
import app.voicemail.CallHistoryFragment;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactUtility {

    /**
     * A single worker thread makes fetchPhoneContacts runs queue up one after another, so two
     * runs never clear and refill the shared contact list at the same time.
     */
    static public ExecutorService executor = Executors.newFixedThreadPool(1);


    /**
     * The Range lint suppression covers getColumnIndex, which lint flags because it can return -1.
     * The method returns at once, and the scan runs later on the executor. onResult is therefore
     * called on that worker thread, once per contact and before the contact is stored. The
     * activity must stay usable until the run ends, because it supplies the ContentResolver, the
     * label strings and runOnUiThread.
     */
    @SuppressLint("Range")
    public static void fetchPhoneContacts(ContactCallback contactCallback, Activity activity){

        executor.submit(new Runnable() {
            @Override
            public void run() {

                AppLog.debug("ContactUtility","fetchPhoneContacts() executing...");

                // Only the list is reset here. contactIndex is left as it is, and the puts further
                // down skip any key that is already present.
                if(OrganizationContact.contacts!=null) OrganizationContact.contacts.clear();
                else OrganizationContact.contacts = new ArrayList<>();

                AppLog.debug("ContactUtility","PhoneContact.myPhoneContacts cleared...");

                // Holds this contact's extra numbers as "label:number" strings. It is declared
                // once outside the loop and emptied at the end of each contact.
                ArrayList<String> contactNumbers = new ArrayList<>();

                ContentResolver cr = activity.getContentResolver();
                Cursor contactCursor = null;

                try{
                    // Without the READ_CONTACTS permission the query throws SecurityException. The
                    // cursor then stays null, no contacts are read, and the UI refresh below is
                    // still posted.
                    contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            null,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'",
                            null, null);
                }catch (SecurityException e){
                    e.printStackTrace();
                }

                if (contactCursor != null && contactCursor.getCount() > 0) {
                    while (contactCursor.moveToNext()) {

                        // contact_id is the key for the phone and e-mail queries that follow.
                        // STARRED comes back as a string and is passed on unchanged as the
                        // favourite value.
                        String contact_id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String favourite = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.STARRED));

                        Cursor phoneNumberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contact_id}, null);


                        // An empty string means no number of that type was found. The index
                        // updates below test for "" before storing.
                        String homeNum = "";
                        String workNum = "";
                        String mobileNum = "";


                        while (phoneNumberCursor != null && phoneNumberCursor.moveToNext()) {

                            final String phoneNumber = phoneNumberCursor.getString(phoneNumberCursor.
                                    getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            final String customLabel = phoneNumberCursor.
                                    getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            final int phoneType = phoneNumberCursor.
                                    getInt(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // A non-empty number is required because each case reads charAt(0).
                            if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length()>0) {

                                // Each case normalises the number the same way: it strips
                                // everything except ASCII letters and digits, then puts back a
                                // leading '+' if there was one. For example, "+1 (555) 123-4567"
                                // becomes "+15551234567" and "555.123.4567" becomes "5551234567".
                                // When a contact has two rows of the same type, the later row
                                // overwrites home, work or mobile.
                                switch (phoneType) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        homeNum = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                        workNum = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        mobileNum = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        break;

                                    // The custom label from the provider becomes the prefix. A
                                    // label "Office 2" with "+44 20 1234" yields "Office
                                    // 2:+44201234".
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                        contactNumbers.add(customLabel + ":" + (phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "")));
                                        break;


                                    // Pager, fax and callback numbers are prefixed with a
                                    // localised label from the app's string resources rather than
                                    // the provider's label.
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                        String pager = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        contactNumbers.add(activity.getString(R.string.pager) + ":" + pager);
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                        String workFax = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        contactNumbers.add(activity.getString(R.string.work_fax) + ":" + workFax);
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                        String homeFax = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        contactNumbers.add(activity.getString(R.string.home_fax) + ":" + homeFax);
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                        String callback = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        contactNumbers.add(activity.getString(R.string.callback) + ":" + callback);
                                        break;

                                    // An other-type number goes into the mobile slot when that
                                    // slot is empty at this point; otherwise it becomes an extra
                                    // entry labelled with the localised "other" string. The result
                                    // depends on row order, because a TYPE_MOBILE row read later
                                    // overwrites a mobile slot filled here.
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                        if(mobileNum.equals("")){
                                            mobileNum = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                        }else {
                                            String other = phoneNumber.charAt(0) == '+' ? "+" + phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                            contactNumbers.add(activity.getString(R.string.other) + ":" + other);
                                        }
                                        break;


                                }
                            }
                        }
                        // The phone cursor is closed before the e-mail query opens a new one.
                        if (phoneNumberCursor != null) phoneNumberCursor.close();



                        ArrayList<String> emails = new ArrayList<>();

                        Cursor emailCursor = null;
                        try{
                            // E-mail rows come from the generic Data table, filtered by contact id
                            // and the e-mail MIME type. Any exception is caught, so the addresses
                            // collected before the failure are kept and the contact is still
                            // built.
                            emailCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND "
                                            + ContactsContract.Data.MIMETYPE + "='" +
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                                    new String[]{String.valueOf(contact_id)}, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                            while(emailCursor!= null && emailCursor.moveToNext()){

                                String emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                emails.add(emailId);

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(emailCursor!=null){ emailCursor.close();}



                        // Every address is followed by ';', so two addresses give "a@x;b@y;" and
                        // none gives "".
                        StringBuilder emailBuilder = new StringBuilder();
                        for(int i = 0; i < emails.size(); i++){
                            emailBuilder.append(emails.get(i));
                            emailBuilder.append(';');
                        }
                        String emailsString = emailBuilder.toString();


                        // The extra numbers are joined the same way, for example
                        // "Pager:5551234;Office 2:+44201234;". The result is the last constructor
                        // argument.
                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < contactNumbers.size(); i++) {
                            sb.append(contactNumbers.get(i)).append(";");
                        }

                        String phoneNumber = sb.toString();


                        // The display name is split at its first space: "Mary Ann Smith" gives
                        // "Mary" and "Ann Smith". For a one-word name such as "Cher" both helpers
                        // return "Cher", and the next line blanks the last name so the word is not
                        // repeated.
                        String firstName = getFirstName(name);
                        String lastName = getLastName(name);

                        if(firstName.equals(lastName)){lastName = "";}


                        // The constructor's arguments are positional: work, mobile and home
                        // numbers come in that order after the names.
                        OrganizationContact phoneContact = new OrganizationContact(firstName, lastName, workNum,mobileNum , homeNum,
                                favourite, emailsString,"","","","","",phoneNumber);


                        if(!contactNumbers.isEmpty())AppLog.debug("Custom contact", "Name: " + firstName + " " + lastName + ", Customs: " + contactNumbers.toString() + ", Full contact: " + phoneContact.getFullContact());

                        // If the callback throws, this contact is neither listed nor indexed, but
                        // the loop goes on with the next contact.
                        try {
                            contactCallback.onResult(phoneContact);

                            // store in tree
                            if (!OrganizationContact.contacts.contains(phoneContact))
                                OrganizationContact.contacts.add(phoneContact);


                            // A number is mapped only if no contact holds it yet, so when two
                            // contacts share a number the first one indexed keeps it.
                            if (!workNum.equals("") && !OrganizationContact.contactIndex.containsKey(workNum)) OrganizationContact.contactIndex.put(workNum, phoneContact);
                            if (!mobileNum.equals("") && !OrganizationContact.contactIndex.containsKey(mobileNum)) OrganizationContact.contactIndex.put(mobileNum, phoneContact);
                            if (!homeNum.equals("") && !OrganizationContact.contactIndex.containsKey(homeNum)) OrganizationContact.contactIndex.put(homeNum, phoneContact);


                            // Extra numbers are indexed under their full "label:number" string, so
                            // a lookup on the bare number does not hit these keys.
                            if(!contactNumbers.isEmpty()) {
                                for (String customNum : contactNumbers ) {
                                    if(!OrganizationContact.contactIndex.containsKey(customNum)) OrganizationContact.contactIndex.put(customNum, phoneContact);
                                }
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Emptying the shared list here keeps one contact's extra numbers from
                        // carrying over to the next.
                        contactNumbers.clear();
                    }
                    AppLog.debug("ContactFragment","Phone Contact AVLTree size: "+OrganizationContact.contactIndex.size());
                }

                // The cursor is closed here in every case where it was opened, including when it
                // held no rows.
                if (contactCursor != null) contactCursor.close();




                // notify the call history screen on the UI thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.debug("ContactUtility","Contact Utility activity.runOnUiThread ");
                        // instance is a static reference that may be null when the call history
                        // screen does not exist. In that case nothing is refreshed.
                        if (CallHistoryFragment.instance != null) {
                            CallHistoryFragment.instance.updateCallDetails(true);
                        }
                        AppLog.debug("ContactUtility","Contact Utility activity.runOnUiThread done");
                    }
                });


                // This log runs on the worker thread and can run before the posted UI runnable has
                // executed.
                AppLog.debug("ContactUtility","Phone Contact Size "+OrganizationContact.contacts.size());

            }
        });

    }

    /**
     * Returns the first match found, or null. Exact lookups in Account's phone, email and name
     * indexes and in the phone-contact index come first. Then come the search methods findAccount,
     * findByEmail, findByName and findOrganization, and finally the leading-'1' retries. The same
     * key is tried against every map, whether it looks like a number, an address or a name.
     */
    public static Contact findContact(String number) {

        // A null or empty key returns null before any map is touched.
        if (number == null || number.length() == 0) return null;

        Contact contact;

        // Anything from '@' onward is dropped, so "2001@host" is looked up as "2001".
        if (number.contains("@")) {
            number = number.substring(0, number.indexOf("@"));
        }

        contact = Account.phoneIndex.get(number);

        if (contact != null) return contact;

        contact = Account.emailIndex.get(number);
        if (contact != null) return contact;

        contact = Account.nameIndex.get(number);
        if (contact != null) return contact;

        contact = OrganizationContact.contactIndex.get(number);
        if (contact != null) return contact;


        contact = Account.findAccount(number);
        if (contact != null) return contact;

        // search email
        contact = Account.findByEmail(number);
        if (contact != null) return contact;

        contact = Account.findByName(number);
        if (contact != null) return contact;

        contact = OrganizationContact.findOrganization(number);
        if (contact != null) return contact;


        // search +1 num
        if (number.length() == 11 && number.charAt(0) == '1') {
            contact = Account.phoneIndex.get(number.substring(1));
            if (contact != null) return contact;

            contact = Account.emailIndex.get(number.substring(1));
            if (contact != null) return contact;

            contact = Account.nameIndex.get(number.substring(1));
            if (contact != null) return contact;

            contact =  OrganizationContact.contactIndex.get(number.substring(1));
            if (contact != null) return contact;

            contact = Account.findAccount(number.substring(1));
            if (contact != null) return contact;

            contact = Account.findByEmail(number.substring(1));
            if (contact != null) return contact;

            contact = Account.findByName(number.substring(1));
            if (contact != null) return contact;

            contact = OrganizationContact.findOrganization(number.substring(1));
            if (contact != null) return contact;


            contact = Account.phoneIndex.get("+" + number);
            if (contact != null) return contact;

            contact = Account.emailIndex.get("+" + number);
            if (contact != null) return contact;

            contact = Account.nameIndex.get("+" + number);
            if (contact != null) return contact;
            return  OrganizationContact.contactIndex.get("+" + number);
        }

        return null;
    }

    /**
     * Returns the text before the first space, or the whole name if there is none. Null or empty
     * input gives "". A leading space gives "", since " Bob" splits at index 0.
     */
    private static String getFirstName(String name) {

        if(name == null || name.equals("") || name.length() == 0) return "";

        String firstName;

        int firstSpaceIndex = name.indexOf(" ");
        if (firstSpaceIndex == -1) firstName = name;
        else firstName = name.substring(0, firstSpaceIndex);

        return firstName;
    }

    /**
     * Returns the text after the first space, or the whole name if there is none. "Ann Lee" gives
     * "Lee" and "Ann" gives "Ann". A name whose only space is its last character, such as "Ann ",
     * is returned whole, because the split is skipped when the space is the final character.
     */
    private static String getLastName(String name) {

        if(name == null || name.equals("") || name.length() == 0) return "";

        int firstSpaceIndex = name.indexOf(" ");

        if (firstSpaceIndex != -1 && firstSpaceIndex != name.length() - 1) {
            name = name.substring(firstSpaceIndex + 1);
        }

        return name;
    }

    /**
     * Synchronous counterpart of fetchPhoneContacts. It runs on the caller's thread, so it blocks
     * that thread for the whole scan, and it neither calls a callback nor notifies the UI.
     */
    @SuppressLint("Range")
    public static void loadPhoneContacts(Context context){

        // As in the asynchronous version, only the list is reset. The index puts below skip keys
        // that are already present.
        if(OrganizationContact.contacts!=null) OrganizationContact.contacts.clear();
        else OrganizationContact.contacts = new ArrayList<>();

        ArrayList<String> contactNumbers = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        Cursor contactCursor = null;

        try{
            // A missing contacts permission ends the scan here: the SecurityException is caught,
            // the cursor stays null, and the method returns after the null-safe close.
            contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'",
                    null, null);
        }catch (SecurityException e){
            e.printStackTrace();
        }

        if (contactCursor != null && contactCursor.getCount() > 0) {
            while (contactCursor.moveToNext()) {

                String contact_id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String favourite = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.STARRED));

                Cursor phoneNumberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contact_id}, null);


                String homeNum = "";
                String workNum = "";
                String mobileNum = "";


                while (phoneNumberCursor != null && phoneNumberCursor.moveToNext()) {

                    final String phoneNumber = phoneNumberCursor.getString(phoneNumberCursor.
                            getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    final String customLabel = phoneNumberCursor.
                            getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    final int phoneType = phoneNumberCursor.
                            getInt(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    // The normalisation in each case matches fetchPhoneContacts: ASCII letters and
                    // digits are kept, plus a leading '+'.
                    if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length()>0) {

                        // Only home, work, mobile, custom and other types are kept here. Pager,
                        // fax and callback numbers are dropped, unlike in fetchPhoneContacts.
                        switch (phoneType) {

                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                homeNum =  phoneNumber.charAt(0) == '+' ? "+"+phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                break;


                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                workNum =  phoneNumber.charAt(0) == '+' ? "+"+phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                mobileNum =  phoneNumber.charAt(0) == '+' ? "+"+phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                contactNumbers.add(customLabel + ":" + (phoneNumber.charAt(0) == '+' ? "+"+phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "")));
                                break;

                            // An other-type number is used only while the mobile slot is still
                            // empty. Unlike fetchPhoneContacts, a second one is not kept as an
                            // extra entry.
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                if(mobileNum.equals("")){
                                    mobileNum =  phoneNumber.charAt(0) == '+' ? "+"+phoneNumber.replaceAll("[^A-Za-z0-9]", "") : phoneNumber.replaceAll("[^A-Za-z0-9]", "");
                                }
                                break;
                        }
                    }
                }
                if (phoneNumberCursor != null) phoneNumberCursor.close();



                ArrayList<String> emails = new ArrayList<>();

                Cursor emailCursor = null;
                try{
                    // The e-mail rows are read with the same Data-table query as the asynchronous
                    // version. Failures are swallowed, and the addresses gathered so far are kept.
                    emailCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND "
                                    + ContactsContract.Data.MIMETYPE + "='" +
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                            new String[]{String.valueOf(contact_id)}, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                    while(emailCursor!= null && emailCursor.moveToNext()){

                        String emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        emails.add(emailId);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(emailCursor!=null){ emailCursor.close();}



                StringBuilder emailBuilder = new StringBuilder();
                for(int i = 0; i < emails.size(); i++){
                    emailBuilder.append(emails.get(i));
                    emailBuilder.append(';');
                }
                String emailsString = emailBuilder.toString();


                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < contactNumbers.size(); i++) {
                    sb.append(contactNumbers.get(i)).append(";");
                }

                String phoneNumber = sb.toString();


                // The names are split the same way, and the one-word case blanks the last name.
                String firstName = getFirstName(name);
                String lastName = getLastName(name);

                if(firstName.equals(lastName)){lastName = "";}


                OrganizationContact phoneContact = new OrganizationContact(firstName, lastName, workNum,mobileNum , homeNum,
                        favourite, emailsString,"","","","","",phoneNumber);


                if(!contactNumbers.isEmpty())AppLog.debug("Custom contact", "Name: " + firstName + " " + lastName + ", Customs: " + contactNumbers.toString() + ", Full contact: " + phoneContact.getFullContact());

                // No callback runs here, so the contact is always offered for storage. The try
                // only guards the list and index updates.
                try {

                    // store in tree
                    if (!OrganizationContact.contacts.contains(phoneContact))
                        OrganizationContact.contacts.add(phoneContact);


                    // The first contact to claim a number keeps it. Extra numbers are keyed by
                    // their "label:number" string.
                    if (!workNum.equals("") && !OrganizationContact.contactIndex.containsKey(workNum)) OrganizationContact.contactIndex.put(workNum, phoneContact);
                    if (!mobileNum.equals("") && !OrganizationContact.contactIndex.containsKey(mobileNum)) OrganizationContact.contactIndex.put(mobileNum, phoneContact);
                    if (!homeNum.equals("") && !OrganizationContact.contactIndex.containsKey(homeNum)) OrganizationContact.contactIndex.put(homeNum, phoneContact);


                    if(!contactNumbers.isEmpty()) {
                        for (String customNum : contactNumbers ) {
                            if(!OrganizationContact.contactIndex.containsKey(customNum)) OrganizationContact.contactIndex.put(customNum, phoneContact);
                        }
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The shared list is cleared so the next contact starts without extra numbers.
                contactNumbers.clear();
            }
        }

        // Closing is null-safe, because the query may have failed before any cursor was created.
        if (contactCursor != null) contactCursor.close();
    }



}
