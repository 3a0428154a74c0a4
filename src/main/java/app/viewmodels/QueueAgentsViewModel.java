/*
 * Loads the agents of one named queue into LiveData and remembers which queue they belong to. A
 * later non-fresh load for that same queue sends the held list to observers again instead of
 * repeating the request. A reply that parses fully replaces both the list and the remembered queue
 * name. Errors and parse failures are only logged, so the previous list and queue stay.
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
import app.callqueue.QueueAgent;
import app.calls.UserSession;
import app.json.JsonArray;
import app.util.AppLog;

/**
 * The agents of one call queue (object "agent", action "read" with the queue's name).
 */
public class QueueAgentsViewModel extends ViewModel {
    private static final String TAG = "QueueAgentsViewModel";
    private final MutableLiveData<List<QueueAgent>> agents = new MutableLiveData<>();
    private String loadedQueue;

    /** The agents last read; the value is always an ArrayList. */
    public LiveData<List<QueueAgent>> getQueueAgents() {
        return agents;
    }

    /**
     * Reads the queue's agents. Without fresh, the agents held for the same queue are handed on
     * again, as one reply already carries all of them.
     */
    public void loadQueueAgents(boolean fresh, Context context, String queueName) {
        // For example, after "Sales" has loaded, a non-fresh load of "Sales" reuses the list,
        // while "Support" or a fresh load sends a request.
        if (!fresh && queueName.equals(loadedQueue) && agents.getValue() != null) {
            // Setting the same list again still makes observers receive it, so a screen that just
            // opened redraws without a network round trip.
            agents.setValue(agents.getValue());
            return;
        }
        if (context == null || UserSession.instance == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "agent");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("queue_name", queueName);
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> {
                    ArrayList<QueueAgent> list = new ArrayList<>();
                    try {
                        JsonArray rows = new JsonArray(response);
                        for (int i = 0; i < rows.length(); i++) {
                            QueueAgent agent = QueueAgent.fromJson(rows.getObject(i));
                            // Rows that QueueAgent.fromJson turns into null are skipped, not
                            // stored.
                            if (agent != null) {
                                list.add(agent);
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.error(TAG, "Unreadable agents of " + queueName + ": " + e.getMessage());
                        // Returning here leaves loadedQueue and the list as they were, so a bad
                        // reply never labels old agents with a new queue.
                        return;
                    }
                    // Recorded only after a complete parse; this name is what the reuse check at
                    // the top compares.
                    loadedQueue = queueName;
                    agents.setValue(list);
                },
                (error, code, tag) -> AppLog.error(TAG, "Agents of " + queueName + " not read: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Agent reply " + (response == null ? "" : response.statusCode)));
    }
}
