/*
 * Checked JSON error that keeps the underlying exception as its cause and reuses its message.
 */
package app.json;

import org.json.JSONException;

/** A JSON text that does not parse, or a value missing or of the wrong type in a {@link JsonResponse}. */
public class JsonParseException extends JSONException {
    public JsonParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
