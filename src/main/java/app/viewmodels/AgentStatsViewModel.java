/*
 * Requests the signed-in agent's call figures for the current day and publishes the parsed result
 * as LiveData. Each call to loadAgentStats sends one request. A successful reply replaces the
 * value; an error or an unreadable reply is only logged, and observers keep the figures they had.
 */
package app.viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;

import org.json.JSONException;

import app.auth.AuthTokenManager;
import app.callqueue.DailyCallStats;
import app.calls.UserSession;
import app.json.JsonResponse;
import app.time2.TimeFormat;
import app.util.AppLog;

/**
 * The agent's figures for today (object "agent", action "stats", from midnight to now in the
 * user's time zone).
 */
public class AgentStatsViewModel extends ViewModel {
    private static final String TAG = "AgentStatsViewModel";
    private final MutableLiveData<DailyCallStats> stats = new MutableLiveData<>();

    public LiveData<DailyCallStats> getAgentStats() {
        return stats;
    }

    public void loadAgentStats(Context context) {
        // Without a context or a signed-in session no request is sent and no value is set.
        if (context == null || UserSession.instance == null) {
            return;
        }
        String now = TimeFormat.getDailyStatsDate(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "agent");
        params.put("action", "stats");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserName());
        // The first ten characters of the stamp are its date part; appending midnight makes the
        // range run from the start of that day to the current time.
        params.put("start_date", now.substring(0, 10) + " 00:00:00");
        params.put("end_date", now);
        // The three callbacks handle, in order, a successful reply, an error, and a reply whose
        // status code is only logged.
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> {
                    try {
                        stats.setValue(DailyCallStats.fromJson(new JsonResponse(response)));
                    } catch (JSONException e) {
                        AppLog.error(TAG, "Unreadable agent stats: " + e.getMessage());
                    }
                },
                (error, code, tag) -> AppLog.error(TAG, "Agent stats not read: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Agent stats reply " + (response == null ? "" : response.statusCode)));
    }
}
