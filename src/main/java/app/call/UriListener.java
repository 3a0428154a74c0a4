package app.call;

import android.net.Uri;

/**
 * Receives a content Uri; single-method, so usable as a lambda.
 */
public interface UriListener {
    void onUri(Uri contentUri);
}
