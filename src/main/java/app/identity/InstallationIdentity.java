package app.identity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

/**
 * Id and token are delivered through a Task rather than returned directly.
 */
public interface InstallationIdentity {

   Task<String> getId();

   Task<InstallationTokenResult> getAuthToken(boolean forceRefresh);

}
