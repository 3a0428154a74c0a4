/*
 * A mutable status code that a caller sets and then reads.
 */
package app.auth;

/** Receives the HTTP status code of a blocking API request ({@code code}, -1 until a reply arrives). */
public class StatusHolder {
    public int code;

    public StatusHolder(int code) {
        this.code = code;
    }
}
