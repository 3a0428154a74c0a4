/*
 * Names the login assistant's pages; the constants carry no data or behaviour of their own.
 */
package app.user;

/**
 * The pages of the login assistant; LoginActivity keeps the current one to decide what the back
 * button does and saves it with the instance state.
 */
public enum AssistantPage {
    LOGIN,
    FORGOT_LOGIN,
    FORGOT_PASSWORD,
    WELCOME,
    ECHO_CANCELLER_CALIBRATION,
    QRCODE_READER
}
