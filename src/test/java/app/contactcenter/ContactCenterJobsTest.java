/*
 * Drives the contact-center tab logged in with CONFIG and checks each action against the server's
 * records read back with api. page waits for a child fragment of the center to have its view, row
 * finds a laid-out list row by its text, and agentStat reads user 1001's agent state in a queue.
 * The app works asynchronously, so every effect visible at the server is awaited rather than
 * asserted at once. call wraps checked exceptions so these reads can run inside await's lambdas.
 */
package app.contactcenter;

import static app.contactcenter.CenterHarness.api;
import static app.contactcenter.CenterHarness.await;
import static app.contactcenter.CenterHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.time2.TimeFormat;
import app.viewmodels.QueuesViewModel;

import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contact-center jobs of 1001@demo.example (agent of queues 5000 Support and 5100 Sales at the
 * REST stand-in) through the main screen's contact-center tab: my queues and logging in to and out
 * of one, a queue's details and agents, my stats, and the agent status sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCenterJobsTest {
    /**
     * Turns on the call center with granular queue login and hides contacts, voicemail, chat and
     * history. The custom status 1 value is the label the status-sheet test expects.
     */
    static final String[] CONFIG = {"MOBILE_ANDROID_CALL_CENTER_ENABLED", "yes", "MOBILE_SHOW_CALL_CENTER_AGENT", "yes",
            "MOBILE_ANDROID_CALL_QUEUE_GRANULAR_LOGIN", "yes", "MOBILE_ANDROID_SHOW_CONTACTS", "no",
            "MOBILE_ANDROID_SHOW_VOICEMAIL", "no", "MOBILE_ANDROID_CHAT_ENABLED", "no", "MOBILE_ANDROID_SHOW_CALLHISTORY", "no",
            "PORTAL_CALL_QUEUE_STATUS_CUSTOM_1", "Training"};

    private LinphoneActivity main;
    private ContactCenterFragment center;

    @Before
    public void setUp() throws Exception {
        main = CenterHarness.launchLoggedIn(CONFIG);
        // setUp requires the center fragment to be attached already, so every test starts on the
        // contact-center tab.
        center = ContactCenterFragment.getInstance();
        assertTrue(center.isAdded());
    }

    /**
     * The lambda repeats find on each poll, because early polls may find no fragment or one
     * without a view yet.
     */
    private <T extends Fragment> T page(Class<T> type) throws Exception {
        await(type.getSimpleName(), () -> find(type) != null && find(type).getView() != null);
        return find(type);
    }

    /**
     * Searches only the center's child fragments, not the activity's, and returns the first match
     * or null.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : center.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Only rows currently laid out as children are searched. On a miss, the error lists every
     * visible text of the list.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /**
     * Reads the first agent record of user 1001 in that queue; the tests expect "available" while
     * logged in and "unavailable" while logged out.
     */
    private static String agentStat(String queue) throws Exception {
        return new JSONArray(api("object=agent&action=read&user=1001&queue_name=" + queue)).getJSONObject(0).getString("stat");
    }

    @Test
    public void myQueuesListsTheAgentsQueuesAndLogsInAndOutOfOne() throws Exception {
        RecyclerView list = page(MyQueuesFragment.class).getView().findViewById(R.id.my_queues_list);
        // One row per queue, each showing the queue's name and number.
        await("two queues", () -> list.getChildCount() == 2);
        assertTrue(texts(list).containsAll(java.util.List.of("Support", "5000", "Sales", "5100")));

        // Logging in through the view model, then out with the row's button (an "immediate" entry reads online).
        QueuesViewModel queues = new ViewModelProvider(main).get(QueuesViewModel.class);
        // With true this logs in to 5100; the row button below then has to log out again, so both
        // paths reach the same server state.
        queues.toggleLogin("5100", main, true);
        await("logged in to 5100", () -> call(() -> agentStat("5100")).equals("available"));
        await("list reloaded", () -> texts(list).contains("Sales"));
        row(list, "Sales").findViewById(R.id.login_logout_btn_layout).performClick();
        await("logged out of 5100", () -> call(() -> agentStat("5100")).equals("unavailable"));
    }

    @Test
    public void aQueueRowLogsInThenOutAndShowsTheServersState() throws Exception {
        MyQueuesFragment queues = page(MyQueuesFragment.class);
        RecyclerView list = queues.getView().findViewById(R.id.my_queues_list);
        await("two queues", () -> list.getChildCount() == 2);
        // 5100 logged out and made a manual entry (an "immediate" one reads online); a pull reads it.
        api("object=agent&action=logout&user=1001&queue_name=5100");
        api("object=agent&action=update&user=1001&queue_name=5100&entry_option=manual");
        // Pulls again so the list reflects the logout and entry change made directly at the
        // server.
        queues.onRefresh();
        // A row reads right when its online/offline text and its agent count agree, with the count
        // "1" while this agent is in and "0" while out.
        java.util.function.Predicate<Boolean> shows = in -> texts(row(list, "Sales"))
                .contains(main.getString(in ? R.string.online : R.string.offline))
                && ((TextView) row(list, "Sales").findViewById(R.id.agent_count)).getText().toString().equals(in ? "1" : "0");
        await("offline", () -> shows.test(false));
        row(list, "Sales").findViewById(R.id.login_logout_btn_layout).performClick();
        // Requires the server state and the row to agree, so a reply applied only locally does not
        // pass.
        await("logged in", () -> call(() -> agentStat("5100")).equals("available") && shows.test(true));
        row(list, "Sales").findViewById(R.id.login_logout_btn_layout).performClick();
        await("logged out", () -> call(() -> agentStat("5100")).equals("unavailable") && shows.test(false));
    }

    @Test
    public void aQueueRowOpensItsDetailsWithTheAgents() throws Exception {
        RecyclerView list = page(MyQueuesFragment.class).getView().findViewById(R.id.my_queues_list);
        await("queues", () -> list.getChildCount() == 2);
        // The details button replaces the main container's fragment, not a page inside the center.
        row(list, "Support").findViewById(R.id.my_queue_details_layout).performClick();
        LaunchApp.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof QueueDetailsFragment);
        // The header fills in after a server read, so the test waits for the ring type before
        // comparing; Support's ring type must show as the tiered round robin string.
        await("header", () -> ((TextView) shown.getView().findViewById(R.id.queue_ring_type)).getText().length() > 0);
        assertEquals("Support", ((TextView) shown.getView().findViewById(R.id.queue_name)).getText().toString());
        assertEquals(main.getString(R.string.tiered_round_robin),
                ((TextView) shown.getView().findViewById(R.id.queue_ring_type)).getText().toString());

        // The agents list sits in a child of the details fragment; if none is found, the next line
        // fails with a NullPointerException.
        QueueAgentsFragment agents = null;
        for (Fragment f : shown.getChildFragmentManager().getFragments()) {
            if (f instanceof QueueAgentsFragment) {
                agents = (QueueAgentsFragment) f;
            }
        }
        RecyclerView agentList = agents.getView().findViewById(R.id.queue_agents_list);
        // Queue 5000 has two agents at the server, and both names and extensions must appear.
        await("agents of 5000", () -> agentList.getChildCount() == 2);
        assertTrue(texts(agentList).containsAll(java.util.List.of("Alice Adams", "Bob Brown", "1001", "1002")));
    }

    @Test
    public void myStatsShowsTodaysFiguresFromTheServer() throws Exception {
        // Waits until My queues has rows, so the switch to the stats tab happens after the first
        // page has loaded.
        await("queues", () -> center.getChildFragmentManager().getFragments().size() > 0
                && page2(MyQueuesFragment.class));
        // Tab index 1 is My stats.
        center.getView().<com.google.android.material.tabs.TabLayout>findViewById(R.id.tabs).getTabAt(1).select();
        MyStatsFragment stats = page(MyStatsFragment.class);
        View card = stats.getView().findViewById(R.id.user_agent_daily_stats_card);
        await("stats card", () -> card.getVisibility() == View.VISIBLE);

        String now = TimeFormat.getDailyStatsDate(false);
        // The first ten characters are taken as the date, so the range runs from that day's
        // midnight to now, with spaces encoded as %20 for the query.
        JSONObject expected = new JSONObject(api("object=agent&action=stats&user=1001&start_date="
                + now.substring(0, 10).replace(" ", "%20") + "%2000:00:00&end_date=" + now.replace(" ", "%20")));
        // Each card field must equal the server figure for the same day, and IM goes through
        // formatSeconds as the card shows it.
        assertEquals(String.valueOf(expected.getInt("CH")), ((TextView) card.findViewById(R.id.calls_today)).getText().toString());
        assertEquals(TimeFormat.formatSeconds(expected.getInt("IM")), ((TextView) card.findViewById(R.id.inbound_talk_time)).getText().toString());
        assertEquals(String.valueOf(expected.getInt("OATT")), ((TextView) card.findViewById(R.id.outbound_calls)).getText().toString());
    }

    /**
     * True once the fragment's my_queues_list has at least one row; the cast means only a fragment
     * holding that list fits.
     */
    private boolean page2(Class<? extends Fragment> type) {
        Fragment f = find(type);
        return f != null && f.getView() != null
                && ((RecyclerView) f.getView().findViewById(R.id.my_queues_list)).getChildCount() > 0;
    }

    @Test
    public void theStatusChipSetsTheAgentStatus() throws Exception {
        // The chip lives on the activity, not in the center fragment, and shows once the agent
        // status is known.
        View chip = main.findViewById(R.id.user_agent_status_chip);
        await("chip shown", () -> chip.getVisibility() == View.VISIBLE);

        chip.performClick();
        LaunchApp.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View custom = sheet.findViewById(R.id.custom_status_1);
        assertEquals(View.VISIBLE, custom.getVisibility());
        // The custom status row shows because CONFIG sets PORTAL_CALL_QUEUE_STATUS_CUSTOM_1, and
        // its value becomes the row's label.
        assertEquals("Training", ((TextView) sheet.findViewById(R.id.custom_status_1_text)).getText().toString());

        // Choosing Lunch has to change three things: the chip text, the agent's state in 5000 (to
        // unavailable) and the subscriber's portal_status.
        sheet.findViewById(R.id.lunch_status).performClick();
        TextView status = chip.findViewById(R.id.status_text);
        await("lunch", () -> status.getText().toString().equals("Lunch"));
        assertEquals("unavailable", agentStat("5000"));
        assertEquals("Lunch", new JSONArray(api("object=subscriber&action=read&user=1001")).getJSONObject(0).getString("portal_status"));

        chip.performClick();
        LaunchApp.idle();
        // The earlier dialog reference is reused, so this relies on the chip reopening the same
        // sheet, now offering go online because the status is Lunch.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.go_online_status).getVisibility());
        sheet.findViewById(R.id.go_online_status).performClick();
        await("online", () -> status.getText().toString().equals(main.getString(R.string.online)));
        assertEquals("available", agentStat("5000"));
    }

    /**
     * Rethrows any checked exception as an IllegalStateException with the cause attached, so
     * server reads can sit inside BooleanSupplier lambdas.
     */
    private static <T> T call(java.util.concurrent.Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
