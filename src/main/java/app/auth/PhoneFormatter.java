/*
 * Turns a phone number into its display form when it is a North-American number and otherwise
 * returns the text untouched; normalize keeps only digits for comparison. format checks the shape,
 * strips to digits, drops a leading country 1, and formats only exactly ten digits.
 */
package app.auth;

/**
 * Phone numbers for display and comparison. North-American numbers (10 digits, or 11 starting
 * with 1) are shown as {@code (555) 123-4567}; any other text (names, extensions, SIP users) is
 * shown as it is.
 */
public final class PhoneFormatter {
    private PhoneFormatter() {
    }

    /** The display form of a number; other text unchanged, null as "". */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // Only digits, brackets, dashes, dots, spaces and one leading + pass; "1001 ext 5" fails
        // and is returned as given, untrimmed.
        if (!trimmed.matches("\\+?[0-9()\\-. ]+")) {
            return text;
        }
        String digits = normalize(trimmed);
        // "+1 (555) 123-4567" gives "15551234567", 11 digits starting with 1, so the 1 is dropped
        // to leave "5551234567", then "(555) 123-4567".
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) {
            // Any other count, such as a 7-digit local number, is returned as the caller wrote it.
            return text;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    public static String formatNumber(String text) {
        return format(text);
    }

    public static String formatForDisplay(String text) {
        return format(text);
    }

    /** The digits alone (e.g. "(555) 123-4567" gives "5551234567"); null as "". */
    public static String normalize(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
