/*
 * Models a device address-book contact with company, address, website and extra-number details,
 * stored by Room and searched in memory. Room uses the empty constructor and the setters when
 * reading rows. The app's own scan uses the long constructor, which turns raw strings into the
 * favourite flag, the e-mail and website lists and the extra-number string. findOrganization looks
 * through a copy of the static list, also checking each extra number, and clear empties the list
 * and index in place.
 */
package app.calls;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A contact from the device's address book, with the organisation details a phone contact can
 * carry (Room table contact_table). The static list and number index hold the last scan.
 */
@Entity(tableName = "contact_table",
        primaryKeys = {"last_name", "first_name", "work_number", "home_number", "cell_number", "custom_numbers"})
public class OrganizationContact extends Contact implements Serializable {

    // Shared counter behind id; AtomicInteger keeps ids unique even when contacts are built on
    // several threads.
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** The device contacts of the last scan. */
    public static ArrayList<Contact> contacts = new ArrayList<>();
    /** Device contacts by number (also by "label:number" for extra numbers); first one wins. */
    public static ConcurrentSkipListMap<String, Contact> contactIndex = new ConcurrentSkipListMap<>();

    /** Unique within the process; replaced by the stored value when read from the cache. */
    public Integer id = nextId.getAndIncrement();
    @ColumnInfo(name = "company_name")
    private String companyName;
    @ColumnInfo(name = "company_title")
    private String companyTitle;
    @ColumnInfo(name = "work_address")
    private String workAddress;
    @ColumnInfo(name = "home_address")
    private String homeAddress;
    @ColumnInfo(name = "website")
    public ArrayList<String> websites = new ArrayList<>();
    /** Extra numbers as "label:number;" entries, e.g. "Pager:5550100;Fax:5550101;". */
    @NonNull
    @ColumnInfo(name = "custom_numbers")
    public String customNumbers = "";
    public int presence;
    public String tags;
    private boolean chatAvailable;
    public String callHistoryFormattedNumber;

    // Used by Room, which then fills the fields through the setters and public fields.
    public OrganizationContact() {
    }

    /**
     * @param starred      the address book's starred flag, "1" when starred
     * @param emails       addresses separated by ';'
     * @param website      addresses separated by ';'
     * @param customNumbers extra numbers as "label:number;" entries
     */
    @Ignore
    public OrganizationContact(String firstName, String lastName, String workNumber, String cellNumber,
                               String homeNumber, String starred, String emails, String companyName,
                               String companyTitle, String workAddress, String homeAddress, String website,
                               String customNumbers) {
        // Room ignores this constructor (@Ignore). A null customNumbers becomes "" because the
        // field is a @NonNull primary-key column. A null or empty website leaves the list empty;
        // otherwise "a;b" gives two entries.
        setFirstName(firstName);
        setLastName(lastName);
        setWorkNumber(workNumber);
        setCellNumber(cellNumber);
        setHomeNumber(homeNumber);
        // Only the exact string "1" marks a favourite.
        favorite = "1".equals(starred);
        setFavorite(favorite);
        parseEmails(emails);
        this.companyName = companyName;
        this.companyTitle = companyTitle;
        this.workAddress = workAddress;
        this.homeAddress = homeAddress;
        if (website != null && !website.isEmpty()) {
            websites = new ArrayList<>(Arrays.asList(website.split(";")));
        }
        this.customNumbers = customNumbers == null ? "" : customNumbers;
        setDisplayName(this.customNumbers);
    }

    /**
     * The first device contact with one of the given number among its numbers or extra numbers.
     */
    public static Contact findOrganization(String number) {
        // Scans a copy so the static list can be replaced or cleared meanwhile. A contact's plain
        // numbers are tried before its extra numbers, and contacts of other types are matched on
        // plain numbers only.
        for (Contact contact : new ArrayList<>(contacts)) {
            if (contact.matchesNumber(number)) {
                return contact;
            }
            if (contact instanceof OrganizationContact) {
                for (String entry : ((OrganizationContact) contact).customNumbers.split(";")) {
                    // Everything after the first ':' is compared exactly, with no normalising:
                    // "Pager:5550100" matches "5550100", and an entry with no ':' is compared
                    // whole.
                    if (entry.substring(entry.indexOf(':') + 1).equals(number)) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Forgets the scanned device contacts, e.g. on logout.
     */
    public static void clear() {
        // Emptied in place, unlike Account.clearContacts, so anyone holding these objects sees the
        // change.
        contacts.clear();
        contactIndex.clear();
    }

    public int getId() {
        // A null id, possible only if the public field is set to null, reads as 0.
        return id == null ? 0 : id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCompanyName() {
        // These getters turn null into an empty string, while the setters store whatever they get.
        return companyName == null ? "" : companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyTitle() {
        return companyTitle == null ? "" : companyTitle;
    }

    public void setCompanyTitle(String companyTitle) {
        this.companyTitle = companyTitle;
    }

    public String getWorkAddress() {
        return workAddress == null ? "" : workAddress;
    }

    public void setWorkAddress(String workAddress) {
        this.workAddress = workAddress;
    }

    public String getHomeAddress() {
        return homeAddress == null ? "" : homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public boolean isChatAvailable() {
        return chatAvailable;
    }

    public void setChatAvailable(boolean chatAvailable) {
        this.chatAvailable = chatAvailable;
    }

    /**
     * Everything known about the contact, for logs.
     */
    public String getFullContact() {
        return describe() + ", Company: " + getCompanyName() + ", Title: " + getCompanyTitle()
                + ", Work address: " + getWorkAddress() + ", Home address: " + getHomeAddress()
                + ", Websites: " + websites + ", Custom numbers: " + customNumbers;
    }
}
