/*
 * Validates a typed phone number with one whole-string regular expression, treating null as
 * invalid.
 */
package app.phone;

/** Checks a phone number typed by the user (e.g. the mobile number in the settings). */
public final class PhoneValidator {
    private PhoneValidator() {
    }

    /** True for 10 to 15 digits and nothing else (no '+', spaces or dashes). */
    public static boolean isValid(String number) {
        return number != null && number.matches("[0-9]{10,15}");
    }
}
