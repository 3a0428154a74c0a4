/*
 * Keeps four LiveData values fed by two kinds of server request sent through AuthTokenManager. A
 * "callqueue" read fills both the full list and the agent-filtered list, and "agent" requests fill
 * the availability and the status message. Every agent change ends by rereading the queues, so the
 * lists follow the server. The loaded flags skip repeat reads unless fresh is passed. Values are
 * set with setValue, so the reply callbacks must run on the main thread.
 */
package app.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import app.auth.AuthTokenManager;
import app.callqueue.CallQueue;
import app.callqueue.QueueAgent;
import app.calls.UserSession;
import app.json.JsonArray;
import app.util.AppLog;
import app.viewmodels.AgentStatsViewModel;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The call queues of the user's domain (object "callqueue"), read by the screens that name a
 * queue by its description: the call history and the incoming-call screen. For the contact-center
 * tab it also keeps the queues the user is an agent of, the agent's availability and status
 * message (object "agent"), and sets them.
 */
public class CallQueueViewModel extends ViewModel {
    private static final String TAG = "CallQueueViewModel";
    private final MutableLiveData<List<CallQueue>> queues = new MutableLiveData<>();
    private final MutableLiveData<List<CallQueue>> assignedQueues = new MutableLiveData<>();
    private final MutableLiveData<Boolean> userAvailability = new MutableLiveData<>();
    private final MutableLiveData<String> userStatusMessage = new MutableLiveData<>();
    /**
     * Set only after a reply parses, so a failed or unreadable read leaves it false and the next
     * non-fresh call tries again.
     */
    private boolean loaded;
    /**
     * Set only when an agent read reply parses; setUserStatus leaves it alone.
     */
    private boolean statusLoaded;
    /**
     * Application context of the latest agentRequest. It stays null until one is sent, and until
     * then updateQueueStatus cannot sync.
     */
    private Context lastContext;

    public LiveData<List<CallQueue>> getQueues() {
        return queues;
    }

    /** Same as {@link #fetchQueues}. */
    public void setup(boolean fresh, Context context) {
        fetchQueues(fresh, context);
    }

    /** Reads the domain's queues; without fresh, only when none have been read yet. */
    public void fetchQueues(boolean fresh, Context context) {
        // Without a session there is no domain or API root to ask, so nothing is sent and loaded
        // keeps its value.
        if ((loaded && !fresh) || context == null || UserSession.instance == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "callqueue");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        // The third callback only logs the reply's status code.
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> read(response),
                (error, code, tag) -> AppLog.error(TAG, "Call queues not read: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Call queue reply " + (response == null ? "" : response.statusCode)));
    }

    private void read(String response) {
        ArrayList<CallQueue> list = new ArrayList<>();
        try {
            // A JSONException anywhere in the parse drops the whole reply and keeps the previous
            // lists.
            JsonArray rows = new JsonArray(response);
            for (int i = 0; i < rows.length(); i++) {
                list.add(CallQueue.fromJson(rows.getObject(i)));
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "Unreadable call queues: " + e.getMessage());
            return;
        }
        loaded = true;
        queues.setValue(list);
        // The filtered list holds the same CallQueue objects as the full list, so a change to a
        // queue shows in both.
        ArrayList<CallQueue> mine = new ArrayList<>();
        for (CallQueue queue : list) {
            if (queue.getAgent() != null) {
                mine.add(queue);
            }
        }
        assignedQueues.setValue(mine);
    }

    /** The queues the user is an agent of (those read with an "agent" entry). */
    public LiveData<List<CallQueue>> getCallQueues() {
        return assignedQueues;
    }

    /** Same list as {@link #getCallQueues}. */
    public LiveData<List<CallQueue>> getAssignedQueues() {
        return assignedQueues;
    }

    /** True while the agent takes queue calls. */
    public LiveData<Boolean> getUserAvailability() {
        return userAvailability;
    }

    /** The agent's status message: "ONLINE", "OFFLINE", "SINGLE-CALL", "" or a status text. */
    public LiveData<String> getUserStatusMessage() {
        return userStatusMessage;
    }

    public void refreshCallQueues(Context context) {
        fetchQueues(true, context);
    }

    public void updateUserStatusMessage(String message) {
        userStatusMessage.setValue(message);
    }

    /**
     * Reads the user's agent entries: available when one of them is, and the status message they
     * carry. Without fresh, only when they have not been read yet.
     */
    public void loadAgentStatus(boolean fresh, Context context) {
        if (statusLoaded && !fresh) {
            return;
        }
        // statusLoaded is set only when the reply parses, so after an unreadable reply the next
        // non-fresh call reads again.
        agentRequest(context, "read", null, null, rows -> {
            statusLoaded = true;
            boolean available = false;
            String message = "";
            for (QueueAgent agent : rows) {
                // One available row is enough: rows "unavailable" and "Available" give true.
                available |= "available".equalsIgnoreCase(agent.getStat());
                // The first non-null status wins, even when later rows carry a different one.
                if (message.isEmpty() && agent.getSubPortalStatus() != null) {
                    message = agent.getSubPortalStatus();
                }
            }
            userAvailability.setValue(available);
            userStatusMessage.setValue(message);
        });
    }

    /**
     * Sets the agent status: 0 online and 7 single call log the agent in to its queues, every
     * other code logs it out (1 offline, 2 lunch, 3 break, 4 web, 5 other, 6 meeting, 8 the given
     * custom message, 9 end of shift). The status message goes with it.
     */
    public void setUserStatus(int code, Context context, String message) {
        // Indexed by code. Slots 0, 1, 7 and 8 hold 0 because those codes get their text below and
        // not from resources. A code above 9 makes labels[code] throw
        // ArrayIndexOutOfBoundsException.
        int[] labels = {0, 0, R.string.lunch, R.string.on_break, R.string.web, R.string.other, R.string.meeting,
                0, 0, R.string.end_shift};
        // For example, code 3 gives the on_break string from the context, and code 8 with a null
        // message sends "".
        String text = code == 0 ? "ONLINE" : code == 1 ? "OFFLINE" : code == 7 ? "SINGLE-CALL"
                : code == 8 ? (message == null ? "" : message) : context.getString(labels[code]);
        boolean online = code == 0 || code == 7;
        // The status is one login or logout covering all queues, since no queue_name is sent, with
        // the text as sub_portal_status. The LiveData change only after the reply parses.
        agentRequest(context, online ? "login" : "logout", null, text, rows -> {
            userAvailability.setValue(online);
            userStatusMessage.setValue(text);
            // Reread so that each queue's agent entry shows the login or logout.
            fetchQueues(true, context);
        });
    }

    /**
     * Marks the agent (un)available in one of its queues, as a node update reported; with sync
     * the agent is also logged in to or out of that queue at the server.
     */
    public void updateQueueStatus(boolean available, String queueName, boolean sync) {
        // The CallQueue objects are changed in place, and the same list is set again so that
        // observers are notified.
        List<CallQueue> mine = assignedQueues.getValue();
        boolean anyAvailable = available;
        if (mine != null) {
            for (CallQueue queue : mine) {
                if (queue.getName().equals(queueName)) {
                    // read() keeps only queues that have an agent entry, so getAgent() is not null
                    // here.
                    queue.getAgent().setStat(available ? "available" : "unavailable");
                }
                // Availability is recomputed over all assigned queues plus the new value. Going
                // unavailable in one queue while another is available keeps the agent available.
                anyAvailable |= "available".equalsIgnoreCase(queue.getAgent().getStat());
            }
            assignedQueues.setValue(mine);
        }
        // With no assigned list yet, availability simply becomes the given value.
        userAvailability.setValue(anyAvailable);
        if (sync && lastContext != null) {
            // lastContext serves for the request and for the reread, since this method is given no
            // context.
            agentRequest(lastContext, available ? "login" : "logout", queueName, null, rows -> fetchQueues(true, lastContext));
        }
    }

    /** Loads today's figures into the screen's shared AgentStatsViewModel. */
    public void fetchDailyStats(Context context) {
        if (context instanceof ViewModelStoreOwner) {
            // Only a context that is a ViewModelStoreOwner, such as an activity, loads anything.
            // The stats view model is shared with whatever else uses that owner.
            new ViewModelProvider((ViewModelStoreOwner) context).get(AgentStatsViewModel.class).loadAgentStats(context);
        }
    }

    /** One "agent" request for the user (one queue or all), handing the agent rows of the reply on. */
    private void agentRequest(Context context, String action, String queueName, String portalStatus,
                              java.util.function.Consumer<List<QueueAgent>> onRows) {
        if (context == null || UserSession.instance == null) {
            return;
        }
        // Kept as the application context, so the view model holds no activity.
        lastContext = context.getApplicationContext();
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "agent");
        params.put("action", action);
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserName());
        if (queueName != null) {
            params.put("queue_name", queueName);
        }
        if (portalStatus != null) {
            params.put("sub_portal_status", portalStatus);
        }
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> {
                    ArrayList<QueueAgent> rows = new ArrayList<>();
                    try {
                        JsonArray array = new JsonArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            QueueAgent agent = QueueAgent.fromJson(array.getObject(i));
                            // Rows that QueueAgent.fromJson turns into null are skipped and do not
                            // fail the reply.
                            if (agent != null) {
                                rows.add(agent);
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.error(TAG, "Unreadable agent reply: " + e.getMessage());
                        // An unreadable reply never reaches onRows, so no LiveData changes and no
                        // reread follows.
                        return;
                    }
                    onRows.accept(rows);
                },
                (error, code, tag) -> AppLog.error(TAG, "Agent " + action + " failed: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Agent reply " + (response == null ? "" : response.statusCode)));
    }
}
