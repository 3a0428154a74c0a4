/*
 * Holds the API base address as a writable static field, an empty string until assigned; no
 * instances exist.
 */
package app.network;

/**
 * Network settings shared by the app; the login screen sets the API base once the licence reply
 * names the API host.
 */
public final class Connector {

    /** "https://" plus the API host, without a trailing slash. */
    public static String BASE_URL = "";

    private Connector() {
    }
}
