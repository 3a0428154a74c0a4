/*
 * Loads the user's queues into LiveData and logs the agent in to or out of a queue. Both go
 * through request, which builds the shared parameters, sends them with AuthTokenManager and passes
 * the reply text to a Reply. Any JSONException that Reply throws is logged there. A login or
 * logout answer is not parsed; it triggers a fresh reload, so observers see the queue's new state.
 */
package app.viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import app.auth.AuthTokenManager;
import app.callqueue.CallQueue;
import app.calls.UserSession;
import app.json.JsonArray;
import app.util.AppLog;

/**
 * "My queues": the call queues of the domain that the user is an agent of (read with object
 * "callqueue", each with the user's "agent" entry), and logging the agent in to or out of one.
 */
public class QueuesViewModel extends ViewModel {
    private static final String TAG = "QueuesViewModel";
    private final MutableLiveData<List<CallQueue>> queues = new MutableLiveData<>();

    /** The user's queues; the value is always an ArrayList. */
    public LiveData<List<CallQueue>> getQueues() {
        return queues;
    }

    /**
     * Reads the queues again when fresh (or when none are held yet); otherwise hands on the list
     * held, as one reply already carries every queue and there is no further page.
     */
    public void loadQueues(boolean fresh, Context context) {
        // Setting the held list again makes observers receive it once more without a network
        // request.
        if (!fresh && queues.getValue() != null) {
            queues.setValue(queues.getValue());
            return;
        }
        request(context, "callqueue", "read", null, response -> {
            ArrayList<CallQueue> mine = new ArrayList<>();
            JsonArray rows = new JsonArray(response);
            for (int i = 0; i < rows.length(); i++) {
                CallQueue queue = CallQueue.fromJson(rows.getObject(i));
                // Queues with no agent entry for this user are left out.
                if (queue.getAgent() != null) {
                    mine.add(queue);
                }
            }
            queues.setValue(mine);
        });
    }

    /** Logs the agent in to the queue when it is offline there, else out of it; then reloads. */
    public void toggleLogin(String queueName, Context context, boolean isOffline) {
        // The reply's content is ignored; any successful answer triggers a fresh read of the
        // queues.
        request(context, "agent", isOffline ? "login" : "logout", queueName, response -> loadQueues(true, context));
    }

    private void request(Context context, String object, String action, String queueName, Reply reply) {
        // Without a context or a signed-in session nothing is sent, and the callback never runs.
        if (context == null || UserSession.instance == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("object", object);
        params.put("action", action);
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserName());
        // The queue name is added only for login and logout; the list read passes null.
        if (queueName != null) {
            params.put("queue_name", queueName);
        }
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> {
                    try {
                        // JSON errors thrown while handling the reply are caught here, so the
                        // LiveData keeps its previous list.
                        reply.handle(response);
                    } catch (JSONException e) {
                        AppLog.error(TAG, "Unreadable " + object + " reply: " + e.getMessage());
                    }
                },
                (error, code, tag) -> AppLog.error(TAG, object + " " + action + " failed: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, object + " reply " + (response == null ? "" : response.statusCode)));
    }

    /** Handles the text of a reply. */
    interface Reply {
        /**
         * Declared to throw JSONException, so reply lambdas can parse without their own try.
         */
        void handle(String response) throws JSONException;
    }
}
