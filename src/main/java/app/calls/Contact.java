/*
 * Holds a person's names, up to four phone numbers and emails as an abstract, Comparable and
 * Serializable base whose fields carry Room column annotations, and supplies static helpers that
 * fill list-row views from any Contact. The view helpers read presence only when the contact is an
 * Account and hide the indicator otherwise, and they build labels through PhoneFormatter and
 * NumberUtils. Display names, initials, sort letters and compareTo read the
 * MOBILE_REVERSE_NAME_DISPLAY_ORDER setting through UserSession, so they share one first/last
 * order. Getters turn null strings into "", so callers test for "" rather than null.
 */
package app.calls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Ignore;

import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.auth.PhoneFormatter;
import app.core.CoreManager;
import app.utils.NumberUtils;
import app.voicemail.ContactFragment;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.linphone.LinphoneActivity;

public abstract class Contact implements Comparable<Contact>, Serializable {

    @NonNull
    @ColumnInfo(name = "first_name")
    private String firstName;
    @NonNull
    @ColumnInfo(name = "last_name")
    private String lastName;
    private String extension;
    @NonNull
    @ColumnInfo(name = "cell_number")
    private String cellNumber;
    @NonNull
    @ColumnInfo(name = "work_number")
    private String workNumber;
    @NonNull
    @ColumnInfo(name = "home_number")
    private String homeNumber;
    /**
     * A single email string, separate from the emails list and not persisted; setEmail normalises
     * it and getEmail returns "" in place of null.
     */
    @Ignore
    public String email;
    @Ignore
    public String displayName = "";
    /**
     * The persisted email list. parseEmails fills it from a ';'-separated string and joinEmails
     * rebuilds that string; getAvatarUrl hashes only its first entry.
     */
    @ColumnInfo(name = "email")
    public ArrayList<String> emails = new ArrayList<>();

    /**
     * Stays -2 unless set elsewhere. compareTo applies the rank rule only when both contacts
     * differ from -2, and then it only moves -1 behind every other rank.
     */
    @Ignore
    public int sortRank = -2;
    /**
     * Drives the favourites-first rule in compareTo. It is independent of favoriteFlag, which
     * setFavorite, isFavorite and isStarred use.
     */
    @Ignore
    public boolean favorite = false;
    @Ignore
    private boolean favoriteFlag = false;
    @Ignore
    public String note ="";

    public Contact() {

    }

    /**
     * Drops the first four characters, the length of "sip:", without checking them, and keeps the
     * text up to the first '@', so "sip:1001@host" gives "1001". With no '@', indexOf returns -1,
     * substring throws, and the catch returns the input unchanged; a null input gives "".
     */
    public static String extractUsername(String sip) {
        String res = "";
        try {
            if(sip != null) {
                res = sip.substring("sip:".length(), sip.indexOf('@'));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            res = sip;
        }
        return res;
    }

    /**
     * The icon shows only for an Account whose presence status is not -1; every other contact type
     * hides it.
     */
    public static void setPresenceVisibility(ImageView image, Contact contact) {
        image.setVisibility(contact instanceof Account &&
                ((Account)contact).getPresenceStatus() != -1 ? View.VISIBLE : View.GONE);
    }

    public static void setPresenceColor(CircleImageView image, Contact contact) {
        if (contact instanceof Account && ((Account)contact).getPresenceStatus() != -1) {
            image.setVisibility(View.VISIBLE);

            // Each of statuses 0, 1 and 2 gets its own fixed colour. Any other value keeps the
            // image visible but leaves whatever drawable it already had.
            switch(((Account)contact).getPresenceStatus()) {
                case 0:
                    image.setImageDrawable(new ColorDrawable(0xFF00AA00));
                    break;

                case 1:
                    image.setImageDrawable(new ColorDrawable(0xFF999999));
                    break;

                case 2:
                    image.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;
            }
        } else {
            image.setVisibility(View.GONE);
        }
    }

    public static void setOnlineVisibility(ImageView image, Contact a) {
        if(a instanceof Account && ((Account)a).getPresenceStatus() != -1) {
            // Besides a known presence, the icon needs isStarred to be true, and isStarred also
            // requires chat to be enabled for the session.
            image.setVisibility(((Account)a).isStarred(image.getContext()) ?
                    View.VISIBLE : View.GONE);
        }
        else image.setVisibility(View.GONE);
    }

    /**
     * Same rule as setOnlineVisibility, for CircleImageView rows.
     */
    public static void setCircleOnlineVisibility(CircleImageView image, Contact a) {
        if(a instanceof Account && ((Account)a).getPresenceStatus() != -1) {
            image.setVisibility(((Account)a).isStarred(image.getContext()) ?
                    View.VISIBLE : View.GONE);
        }
        else image.setVisibility(View.GONE);
    }

    public static void setHighlightedText(TextView text, String name, String filter) {
        // The match test ignores case, but the highlight is applied to the formatted name with the
        // filter as typed. A null name throws here whenever the filter is non-empty.
        if (filter == null || filter.equals("") || !name.toLowerCase().contains(filter.toLowerCase())) {
            text.setText(PhoneFormatter.format(name));
        } else {
            text.setText(NumberUtils.highlight(PhoneFormatter.format(name), filter));
        }
    }

    public static void setContactDetailText(TextView text, Contact a,
                                            String filter, boolean hideEmail, boolean onlyName) {
        // The context comes from the ContactFragment singleton. When there is none, none of the
        // home, mobile or work labels below are added.
        Context context = null;
        if ((ContactFragment.getInstance() != null)
                && (ContactFragment.getInstance().getContext() != null)) {
            context = ContactFragment.getInstance().getContext();
        }

        // Name-only rows show just the formatted primary label, which may be a number when one is
        // set.
        if (onlyName) {
            text.setText(PhoneFormatter.format(a.getPrimaryLabel()));
            return;
        }

        Boolean showEmail = true;

        Boolean first = false;
        String description = "";
        // When an extension exists or hideEmail is set, the row shows the primary label and
        // showEmail turns false, which suppresses every label below. Otherwise the description
        // gets one label per non-empty number, in the order home, mobile, work. `first` ends up
        // true on both paths.
        if (!a.getExtension().equals("") && a.getExtension() != null
                || hideEmail) {
            description += PhoneFormatter.format(a.getPrimaryLabel()) + " ";
            showEmail = false;
            first = true;
        } else {
            first = true;
        }

        if (!a.getHomeNumber().equals("") && a.getHomeNumber() != null && showEmail && context != null) {
            if (first) {
                // Only the first label has '·' removed, is trimmed and gets a trailing space;
                // later labels are appended as the resource gives them. With home and cell set,
                // this gives the stripped home label, a space, then the mobile label unchanged.
                description += context.getString(R.string.home_phone).replaceAll("·", "").trim() + " ";
                first = false;
            } else {
                description += context.getString(R.string.home_phone);
            }
        }
        if (!a.getCellNumber().equals("") && a.getCellNumber() != null && showEmail && context != null) {
            if (first) {
                description += context.getString(R.string.mobile_phone).replaceAll("·", "").trim() + " ";
                first = false;
            } else {
                description += context.getString(R.string.mobile_phone);
            }
        }
        if (!a.getWorkNumber().equals("") && a.getWorkNumber() != null && showEmail && context != null) {
            if (first) {
                description += context.getString(R.string.work_phone).replaceAll("·", "").trim() + " ";
                first = false;
            } else {
                description += context.getString(R.string.work_phone);
            }
        }

        // Highlighting happens only on the primary-label path (showEmail false) and only when the
        // description contains the filter with matching case. Label-only descriptions are always
        // shown plain.
        if (filter == null || filter.equals("") || !description.contains(filter) || showEmail) {
            text.setText(description);
        } else {
            text.setText(NumberUtils.highlight(PhoneFormatter.format(description), filter));
        }
    }

    public static void setVisibleIf(ImageView icon, boolean condition) {
        icon.setVisibility(condition ? View.VISIBLE : View.GONE);
    }

    /**
     * Header rows show the sort letter, which follows the reverse-name setting, for modes 2 and
     * -1, and the last-name initial for any other mode. Non-header rows hide the text.
     */
    public static void setNameText(TextView text, Contact a, boolean isHeader, int mode) {
        if (isHeader) {
            text.setVisibility(View.VISIBLE);

            if (mode == 2 || mode == -1) {
                text.setText(a.getSortLetter(text.getContext()));
            } else {
                text.setText(a.getInitial());
            }
        } else
            text.setVisibility(View.GONE);
    }

    public static void setIconVisibility(ImageView icon, boolean condition, int mode) {
        // The icon appears only in mode 0, and only when the condition holds.
        if (mode == 0 && condition) {
            icon.setVisibility(View.VISIBLE);
        }
        else {
            icon.setVisibility(View.GONE);
        }
    }

    public static void setStatusText(TextView text, Contact a) {
        // Status text shows only for an Account with presence status other than -1.
        if(!(a instanceof Account) || ((Account)a).getPresenceStatus() == -1) {
            text.setVisibility(View.GONE);
        }
        else {
            text.setVisibility(View.VISIBLE);
            text.setText(((Account)a).getStatusText());
        }
    }

    /**
     * Returns the MD5 digest as lowercase hex. BigInteger drops leading zero nibbles, so the loop
     * pads the text back to 32 characters: a digest starting 0x0a prints as "a…" with 31 digits
     * and becomes "0a…". getBytes uses the platform default charset.
     */
    public static String md5Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] bytes = md.digest(s.getBytes());

            BigInteger number = new BigInteger(1, bytes);
            String hashtext = number.toString(16);

            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }

            return hashtext;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    /**
     * Counts the non-empty fields among extension, work, cell and home, so the result lies between
     * 0 and 4.
     */
    public int countNumbers() {
        int count = 0;

        if (extension != null && !"".equals(extension))
            count ++;
        if (workNumber != null && !"".equals(workNumber))
            count ++;
        if (cellNumber != null && !"".equals(cellNumber))
            count ++;
        if (homeNumber != null && !"".equals(homeNumber))
            count ++;

        return count;
    }

    /**
     * Joins the names with one space even when one is empty, so first "Ann" and last "" give "Ann
     * " (or " Ann" when reversed).
     */
    public String getDisplayName(Context context) {

        boolean reverseName = UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER",
                false, context);
        if (reverseName) {
            return getLastName() +  " " + getFirstName();
        }
        else {
            return getFirstName() +  " " + getLastName();
        }
    }

    public String getWorkNumber() {
        return workNumber == null ? "" : workNumber;
    }

    public boolean isStarred(Context c) {
        // Returns the favourite flag only when chat is enabled for the session; otherwise the
        // contact is never starred.
        return UserSession.isChatEnabled(c) ? favoriteFlag : false;
    }

    /**
     * The given number and the home, work and cell numbers are normalised before comparison, but
     * the extension is compared exactly as stored. An input that normalises to empty or blank
     * matches nothing.
     */
    public boolean matchesNumber(String numberGiven) {
        String number = PhoneFormatter.normalize(numberGiven);

        if(number.length() == 0 || number.trim().equals("")) {
            return false;
        }

        String home = PhoneFormatter.normalize(homeNumber);
        String work = PhoneFormatter.normalize(workNumber);
        String cell = PhoneFormatter.normalize(cellNumber);

        return number.equals(extension) || number.equals(home) || number.equals(work)
                || number.equals(cell);
    }

    public void setCellNumber(String cellNumber) {
        this.cellNumber = cellNumber;
    }

    public void setFavorite(boolean favorite) {
        this.favoriteFlag = favorite;
    }

    /**
     * Null or empty values are ignored, so the previous display name stays.
     */
    protected void setDisplayName(String value)
    {
        if (value != null && !value.isEmpty())
        {
            displayName = value;
        }
    }

    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Only "" is ignored. A null is stored, and getFirstName then reports it as "".
     */
    public void setFirstName(String firstName) {
        if (!"".equals(firstName))
            this.firstName = firstName;
    }

    /**
     * Only an 11-character value starting with '1' is shortened: "15551234567" is stored as
     * "5551234567", while "5551234567" and "1555123" are kept as given.
     */
    public void setHomeNumber(String homeNumber) {

        //null or empty values are stored as they are.
        if (homeNumber == null || "".equals(homeNumber)) {
            this.homeNumber = homeNumber;
        }
        else {
            //strip the first char if it is '1'
            if (homeNumber.length() == 11) {
                if (homeNumber.charAt(0) == '1') {
                    homeNumber = homeNumber.substring(1);
                }
            }
            this.homeNumber = homeNumber;
        }
    }

    /**
     * Only "" is ignored. A null is stored, and getLastName then reports it as "".
     */
    public void setLastName(String lastName) {
        if (!"".equals(lastName))
            this.lastName = lastName;
    }

    /**
     * The input must be non-null unless it is "[]", which clears the email. One leading comma is
     * removed and every space is dropped, so ",a, b" is stored as "a,b".
     */
    public void setEmail(String email) {
        if (!"[]".equals(email)) {

            //if input starts with a comma then start at sub string 1
            char comma = ',';

            if (email.length() > 0) {
                if (email.charAt(0) == comma) {
                    email = email.substring(1);
                }
            }

            this.email = email;
            this.email = this.email.replaceAll(" ", "");
        }
        else {
            this.email = "";
        }
    }

    /**
     * Same 11-character rule as setHomeNumber: "15551234567" becomes "5551234567".
     */
    public void setWorkNumber(String workNumber) {
        //null or empty values are stored as they are.
        if (workNumber == null || "".equals(workNumber)) {
            this.workNumber = workNumber;
        }
        else {
            //strip the first char if it is '1'
            if (workNumber.length() == 11) {
                if (workNumber.charAt(0) == '1') {
                    workNumber = workNumber.substring(1);
                }
            }
            this.workNumber = workNumber;
        }
    }

    /**
     * Orders favourites (the public favorite field) first. Two favourites compare by name. Two
     * non-favourites with ranks both set (not -2) put rank -1 last, and everything else falls
     * through to the name. Names compare in lower case, by last name or first name according to
     * sortByLastName.
     */
    public int compareTo(Contact contact) {

        boolean sortByLastName = false;

        // check reverse name display user settings. if enabled sort by last name
        if(LinphoneActivity.isInstantiated())
        {
            // The setting is read only when LinphoneActivity.isInstantiated() is true. Otherwise sorting uses
            // first names.
            sortByLastName = UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER",
                    false, LinphoneActivity.instance());
        }
        if(this.favorite && !contact.favorite) {
            return -1;
        } else if(!this.favorite && contact.favorite) {
            return 1;
        } else if(this.favorite && contact.favorite) {
            if(sortByLastName)
                return (this.getLastName().toLowerCase())
                        .compareTo(contact.getLastName().toLowerCase());
            else
                return (this.getFirstName().toLowerCase())
                        .compareTo(contact.getFirstName().toLowerCase());
        }

        else if(this.sortRank != -2 && contact.sortRank != -2) {
            // Only the difference between -1 and any other rank decides here. Ranks such as 0 and
            // 3, or two -1s, fall through to the name comparison.
            if(this.sortRank == -1 && contact.sortRank != -1) {
                return 1;
            } else if(this.sortRank != -1 && contact.sortRank == -1) {
                return -1;
            }
        }

        if(sortByLastName)
            return (this.getLastName().toLowerCase())
                    .compareTo(contact.getLastName().toLowerCase());
        else
            return (this.getFirstName().toLowerCase())
                    .compareTo(contact.getFirstName().toLowerCase());
    }

    @Override
    public boolean equals(Object contact){

        // Any non-Contact, including null, is unequal.
        if(!(contact instanceof Contact)) {
            return false;
        }

        try {
            CoreManager coreManager = CoreManager.getInstance();
            // Without a CoreManager or its context, getDisplayName cannot be called and the result
            // is false, even when an object is compared with itself.
            if(coreManager == null) return false;
            Context context = coreManager.getContext();
            if(context == null) return false;
            // First and last names are compared only through getDisplayName, so they are checked
            // in the current display order. displayName, both email fields, sortRank and both
            // favourite flags must also match.
            return (Objects.equals(((Contact)contact).workNumber, workNumber))
                    && Objects.equals(((Contact)contact).homeNumber, homeNumber)
                    && Objects.equals(((Contact)contact).extension, extension)
                    && Objects.equals(((Contact)contact).cellNumber, cellNumber)
                    && Objects.equals(((Contact)contact).getDisplayName(context), getDisplayName(context))
                    && Objects.equals(((Contact)contact).displayName, displayName)
                    && Objects.equals(((Contact)contact).emails, emails)
                    && Objects.equals(((Contact)contact).email, email)
                    && sortRank == ((Contact)contact).sortRank
                    && favoriteFlag == ((Contact)contact).favoriteFlag
                    && favorite == ((Contact)contact).favorite;
        }
        catch(Exception e) {
            // If anything above throws, the same comparison is repeated without the names read
            // through getDisplayName.
            return (Objects.equals(((Contact)contact).workNumber, workNumber))
                    && Objects.equals(((Contact)contact).homeNumber, homeNumber)
                    && Objects.equals(((Contact)contact).extension, extension)
                    && Objects.equals(((Contact)contact).cellNumber, cellNumber)
                    && Objects.equals(((Contact)contact).displayName, displayName)
                    && Objects.equals(((Contact)contact).emails, emails)
                    && Objects.equals(((Contact)contact).email, email)
                    && sortRank == ((Contact)contact).sortRank
                    && favoriteFlag == ((Contact)contact).favoriteFlag
                    && favorite == ((Contact)contact).favorite;
        }
    }

    /**
     * Replaces the whole list with the ';'-separated parts, so "a;;b" gives ["a", "", "b"] and a
     * trailing ';' adds nothing. A null or empty string keeps the current list.
     */
    protected void parseEmails(String emailString) {
        if(emailString != null && !emailString.isEmpty()) {
            //We parse the email string and initialize a list of emails with that
            List<String> base = new ArrayList<>(Arrays.asList(emailString.split(";")));
            emails = new ArrayList<>(base);
        }
    }

    /**
     * Prints the raw fields, so unset values appear as "null" rather than "". emails must be
     * non-null.
     */
    public String describe() {
        return "First name: " + firstName
                + ", Last name: " + lastName
                + ", Extension: " + extension
                + ", Cell phone: " + cellNumber
                + ", Work number: " + workNumber
                + ", Home number: " + homeNumber
                + ", Email: " + emails.toString();
    }

    /**
     * A non-empty list is returned live, so changes to it reach the contact. The empty fallback is
     * a fresh list that is not stored, and additions to it are lost.
     */
    public ArrayList<String> getEmails() {
        if(emails != null && !emails.isEmpty())
            return emails;
        else {
            return new ArrayList<>();
        }
    }

    /**
     * A single entry is returned as is. With more entries, blank ones are skipped but their
     * separator stays, so ["a", " ", "b"] gives "a;;b". An empty list gives "", and emails must be
     * non-null.
     */
    public String joinEmails() {
        String result = "";
        //If only 1 email just return it
        if(emails.size() == 1) {
            result += emails.get(0);
        }
        //Otherwise go through email list, and combine them with ";"
        else {
            int i = 0;
            while(i < emails.size()) {
                if (!emails.get(i).trim().equals(""))
                    result += emails.get(i);
                if(i != emails.size() - 1) result += ";";
                i++;
            }
        }

        return result;
    }

    public String getCellNumber() {
        return cellNumber == null ? "" : cellNumber;
    }

    public boolean isFavorite() {
        return favoriteFlag;
    }

    public String getExtension() {
        return extension == null ? "" : extension;
    }

    /**
     * Picks the first non-empty value in the order extension, work, cell, home, then displayName,
     * and falls back to "".
     */
    public String getPrimaryLabel() {
        if (getExtension() != null && !"".equals(getExtension())) {
            return getExtension();
        }
        if (getWorkNumber() != null && !"".equals(getWorkNumber())) {
            return getWorkNumber();
        }
        if (getCellNumber() != null && !"".equals(getCellNumber())) {
            return getCellNumber();
        }
        if (getHomeNumber() != null && !"".equals(getHomeNumber())) {
            return getHomeNumber();
        }
        if (displayName != null && !"".equals(displayName)) {
            return displayName;
        }
        return "";
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    /**
     * Only the first email is hashed, through md5Hex. On the proxy route, "/ns-api/" is stripped
     * from the API root, then port 8001, the avatar path and the hash are appended. An empty API
     * root there gives "", and so does an empty email list. Both routes end in the d=404 query.
     */
    public String getAvatarUrl() {
        if (emails != null && emails.size() > 0) {
            if (UserSession.instance.gravatarProxy) {
                if (UserSession.instance.getApiRoot() != null && !UserSession.instance.getApiRoot().equals("")) {
                    String apiRoot = UserSession.instance.getApiRoot().replaceAll("/ns-api/", "");
                    String _url = apiRoot + ":8001/avatar/" + md5Hex(emails.get(0));
                    _url += "?d=404";
                    return _url;
                }
            } else {
                String _url = "https://www.gravatar.com/avatar/" + md5Hex(emails.get(0));
                _url += "?d=404";
                return _url;
            }
        }
        return "";
    }

    public String getHomeNumber() {
        return homeNumber == null ? "" : homeNumber;
    }

    /**
     * Takes the upper-cased first letter of each non-empty name in display order, so "ann" and
     * "lee" give "AL", or "LA" when reversed. Empty names are skipped, so the result may have 0, 1
     * or 2 letters.
     */
    public String getInitials(Context context) {

        boolean reverseName = UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER",
                false, context);
        if (reverseName) {
            String initials = "";
            if (getLastName() != null && !"".equals(getLastName())) {
                initials += getLastName().substring(0, 1).toUpperCase();
            }
            if (getFirstName() != null && !"".equals(getFirstName())) {
                initials += getFirstName().substring(0, 1).toUpperCase();
            }

            return initials;
        }
        else {
            String initials = "";
            if (getFirstName() != null && !"".equals(getFirstName())) {
                initials += getFirstName().substring(0, 1).toUpperCase();
            }
            if (getLastName() != null && !"".equals(getLastName())) {
                initials += getLastName().substring(0, 1).toUpperCase();
            }

            return initials;
        }
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    /**
     * Always uses the last name, whatever the reverse-name setting, and returns a single space
     * when the last name is empty.
     */
    public String getInitial()
    {
        String initial = " ";

        if(getLastName().length() > 0)
        {
            initial = getLastName().substring(0, 1).toUpperCase();
        }
        return initial;
    }

    /**
     * Returns the transparent colour resource; this is a public non-final method, so a subclass
     * can override it.
     */
    public int getDefaultColorRes() {
        return R.color.transparent;
    }

    /**
     * Uses the last name when names are reversed and the first name otherwise, and returns ""
     * (unlike getInitial's " ") when that name is empty.
     */
    public String getSortLetter(Context context) {

        boolean reverseName = UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER",
                false, context);

        String sortLetter = "";

        if (reverseName) {

            if (getLastName().length() > 0) {
                sortLetter = getLastName().substring(0, 1).toUpperCase();
            }
        }
        else {
            if (getFirstName().length() > 0) {
                sortLetter = getFirstName().substring(0, 1).toUpperCase();
            }
        }
        return sortLetter;
    }
}
