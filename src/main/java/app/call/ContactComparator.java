/*
 * Compares contacts under one of several orders fixed at construction, then flips the sign for a
 * descending order. Names compare case-insensitively; extensions and primary labels go through
 * compareNumbers, which puts empty values last and compares whole numbers by value.
 */
package app.call;

import app.calls.Contact;

import java.util.Comparator;

/**
 * Orders contacts for the contact lists. Modes: 1 first name then last name, 2 last name then
 * first name, 4 extension (numerically when both are numbers, empty extensions last), 5 primary
 * label (the number the contact is reached at), 6 favourites before the others and nothing else,
 * so a stable sort keeps the order of an earlier pass within each group. Names compare without
 * regard to case. When not ascending the result is reversed.
 */
public class ContactComparator implements Comparator<Contact> {

    /**
     * Any mode other than 2, 4, 5 or 6 sorts by first name then last name.
     */
    private final int mode;
    private final boolean ascending;

    public ContactComparator(int mode, boolean ascending) {
        this.mode = mode;
        this.ascending = ascending;
    }

    @Override
    public int compare(Contact a, Contact b) {
        int result;
        switch (mode) {
            case 2:
                result = compareText(a.getLastName(), b.getLastName());
                if (result == 0) {
                    result = compareText(a.getFirstName(), b.getFirstName());
                }
                break;
            case 4:
                result = compareNumbers(a.getExtension(), b.getExtension());
                break;
            case 5:
                result = compareNumbers(a.getPrimaryLabel(), b.getPrimaryLabel());
                break;
            case 6:
                // Arguments swapped so a favourite (true) comes before a non-favourite; two
                // favourites compare equal.
                result = Boolean.compare(b.favorite, a.favorite);
                break;
            case 1:
            default:
                result = compareText(a.getFirstName(), b.getFirstName());
                if (result == 0) {
                    result = compareText(a.getLastName(), b.getLastName());
                }
                break;
        }
        // Negation reverses every rule, so in descending order empty extensions come first and
        // favourites last.
        return ascending ? result : -result;
    }

    private static int compareText(String a, String b) {
        // Uses the default locale; names must not be null, or this throws NullPointerException.
        return a.toLowerCase().compareTo(b.toLowerCase());
    }

    /** Empty values go last; two whole numbers compare by value, anything else as text. */
    private static int compareNumbers(String a, String b) {
        // "" against "12" gives Boolean.compare(true, false), which is 1, so the empty value sorts
        // after; two empty values are equal.
        if (a.isEmpty() || b.isEmpty()) {
            return Boolean.compare(a.isEmpty(), b.isEmpty());
        }
        try {
            // "9" against "10" compares numerically to -1; "9" against "10a" fails to parse and
            // compares as text, where "10a" sorts first because '1' precedes '9'.
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return compareText(a, b);
        }
    }
}
