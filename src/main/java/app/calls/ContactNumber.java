/*
 * Value object for one of the user's messaging lines, with its capability flags and an identity
 * based only on number and domain.
 */
package app.calls;

import java.util.Objects;

/**
 * One SMS/MMS line of the user, as listed by the platform's "smsnumber" read. Two lines are equal
 * when they have the same number on the same domain.
 */
public class ContactNumber {

    private final String number;
    private final String application;
    private final String domain;
    private final String dest;
    private final String carrier;
    private final boolean mmsCapable;
    private final boolean groupMmsCapable;

    public ContactNumber(String number, String application, String domain, String dest, String carrier,
                         boolean mmsCapable, boolean groupMmsCapable) {
        // Number, domain and carrier are never null (null becomes an empty string), so equals,
        // hashCode and getAddress need no null checks; application and dest may stay null.
        this.number = number == null ? "" : number;
        this.application = application;
        this.domain = domain == null ? "" : domain;
        this.dest = dest;
        this.carrier = carrier == null ? "" : carrier;
        this.mmsCapable = mmsCapable;
        this.groupMmsCapable = groupMmsCapable;
    }

    public String getNumber() {
        return number;
    }

    public String getCarrier() {
        return carrier;
    }

    /**
     * The line as a chat participant address, "number@domain".
     */
    public String getAddress() {
        return number + "@" + domain;
    }

    /**
     * The line can send and receive media.
     */
    public boolean isMMSCapable() {
        return mmsCapable;
    }

    /**
     * The line can take part in group messages.
     */
    public boolean isGroupMmsCapable() {
        return groupMmsCapable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactNumber)) return false;
        ContactNumber other = (ContactNumber) o;
        // Carrier, application, dest and the capability flags are ignored, so the same number
        // listed twice on one domain counts once in a set.
        return number.equals(other.number) && domain.equals(other.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, domain);
    }

    @Override
    public String toString() {
        // Shows number, application, dest and carrier; a null application or dest prints as
        // "null".
        return number + " (" + application + ", " + dest + ", " + carrier + ")";
    }
}
