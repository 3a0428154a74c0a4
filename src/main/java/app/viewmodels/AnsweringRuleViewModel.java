/*
 * Reads and reorders the user's answering rules through ApiManager.callApi. That call returns the
 * reply, so all requests run as tasks on LinphoneActivity.updateExecutor, and results are posted
 * from that thread. The rules are read only on the first getRules call. After that, updateRules
 * sends the changed priorities and reads the list again, so the same LiveData carries the new
 * order. API rows use the time frame "*" where the app shows "Default", and each direction maps
 * one to the other.
 */
package app.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.linphone.LinphoneActivity;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.calls.CallForwardRule;
import app.calls.UserSession;
import app.json.JsonArray;
import app.json.JsonResponse;
import app.util.AppLog;

/**
 * The user's answering rules (object "answerrule") in priority order, read the first time they are
 * asked for; a new order is saved as the rules' priorities (1 for the first) and read back.
 * Requests run on LinphoneActivity.updateExecutor.
 */
public class AnsweringRuleViewModel extends AndroidViewModel {
    private static final String TAG = "AnsweringRuleViewModel";
    private final MutableLiveData<ArrayList<CallForwardRule>> rules = new MutableLiveData<>();
    /**
     * Set on the first getRules call, so later calls return the LiveData without another read.
     */
    private boolean requested;

    public AnsweringRuleViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ArrayList<CallForwardRule>> getRules() {
        if (!requested) {
            requested = true;
            LinphoneActivity.updateExecutor.submit(this::readRules);
        }
        return rules;
    }

    /** Saves the priority of each rule whose place in the list changed, then reads the rules again. */
    public void updateRules(ArrayList<CallForwardRule> newOrder) {
        // A copy is made so the caller can change its list while the task is still waiting.
        List<CallForwardRule> order = new ArrayList<>(newOrder);
        LinphoneActivity.updateExecutor.submit(() -> {
            for (int i = 0; i < order.size(); i++) {
                CallForwardRule rule = order.get(i);
                // Only rules whose position differs from their stored priority are sent. For
                // example, if rules with priorities 2 and 1 are swapped to that order, the first
                // needs priority 1 and the second needs 2, so both are updated.
                if (rule.currentValue != i + 1) {
                    // The displayed name "Default" goes back to the API as the time frame "*".
                    String timeFrame = "Default".equals(rule.name) ? "*" : rule.name;
                    ApiManager.callApi("answerrule", "update", owner() + "&time_frame=" + encode(timeFrame)
                            + "&priority=" + (i + 1), userAgent());
                }
            }
            // Runs after every update on the same thread, so the reread sees the new priorities.
            readRules();
        });
    }

    private void readRules() {
        JsonArray rows = ApiManager.callApi("answerrule", "read", owner(), userAgent());
        // If the read fails, the rules keep their previous value.
        if (rows == null) {
            AppLog.error(TAG, "Answering rules not read");
            return;
        }
        List<JsonResponse> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i) != null) {
                list.add((JsonResponse) rows.optJSONObject(i));
            }
        }
        // Sorted by priority ascending; a row with no priority counts as 0 and sorts first.
        list.sort(Comparator.comparingInt(o -> o.optInt("priority")));
        ArrayList<CallForwardRule> result = new ArrayList<>();
        for (JsonResponse o : list) {
            String timeFrame = o.optString("time_frame");
            boolean active = "yes".equals(o.optString("enable"));
            // The six destinations stay in this fixed order: sim, fnr, fna, fbu, for, foa.
            String[] destinations = {o.optString("sim_parameters"), o.optString("fnr_parameters"),
                    o.optString("fna_parameters"), o.optString("fbu_parameters"), o.optString("for_parameters"),
                    o.optString("foa_parameters")};
            result.add(new CallForwardRule("*".equals(timeFrame) ? "Default" : timeFrame, o.optInt("priority"),
                    !active, active, on(o, "sim_control"), on(o, "fnr_control"), on(o, "fna_control"),
                    on(o, "fbu_control"), on(o, "for_control"), on(o, "screen_control"), on(o, "dnd_control"),
                    destinations, new String[7], on(o, "foa_control"), getApplication()));
        }
        rules.postValue(result);
    }

    /** A rule part is on when its control is "e" (enabled). */
    private static boolean on(JsonResponse o, String control) {
        return "e".equals(o.optString(control));
    }

    private static String owner() {
        return "user=" + encode(UserSession.getUserName()) + "&domain=" + encode(UserSession.getDomain());
    }

    private String userAgent() {
        return AuthTokenManager.getUserAgent(getApplication());
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the catch never runs in practice. URLEncoder writes a
            // space as "+", which is turned into "%20": "After Hours" becomes "After%20Hours". A
            // null value is sent as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
