/*
 * Turns a raw agent status into chip text: trimmed, first letter in upper case, the rest
 * unchanged.
 */
package status;

/**
 * Text of an agent status as the status chip shows it.
 */
public final class StatusLabels {
    private StatusLabels() {
    }

    /** The status trimmed, with its first letter upper case ("lunch " gives "Lunch"); null gives "". */
    public static CharSequence toDisplayText(String status) {
        String text = status == null ? "" : status.trim();
        if (text.isEmpty()) {
            return text;
        }
        // Only the first character changes, using the default locale, so "on CALL" gives "On
        // CALL".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
