package app.identity;

import app.tasks.AsyncResult;
import com.google.firebase.installations.InstallationTokenResult;

/**
 * Id and token are delivered through AsyncResult rather than returned directly.
 */
public interface InstallationIdentity {

   AsyncResult<String> getId();

   AsyncResult<InstallationTokenResult> getAuthToken(boolean forceRefresh);

}
