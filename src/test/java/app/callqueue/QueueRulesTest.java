/*
 * Reads queue, agent and daily-stats objects from JSON replies wrapped in JsonResponse. It checks
 * the values and formatted strings the contact-center screens show. It also checks the agent
 * list's online/offline rule and the text StatusLabels produces for a status. The tests share no
 * state and can run in any order.
 */
package app.callqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.json.JsonResponse;
import app.queue.AgentListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import status.StatusLabels;

/**
 * Rules the contact-center screens rest on: reading queues, agents and daily stats from API
 * replies, the talk-time formats, an agent's status text and the chip's status text.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    @Test
    public void dailyStatsShowTalkTimesInMinutesAndTheRestInSeconds() throws Exception {
        DailyCallStats stats = DailyCallStats.fromJson(new JsonResponse(
                "{\"CH\":3,\"TT\":12.5,\"ATT\":4.25,\"IA\":2,\"IM\":150,\"IAVG\":75.0,\"OATT\":4,\"OM\":3725,\"OAvg\":62.4}"));
        assertEquals(3, stats.getCallsHandled());
        // TT 12.5 minutes is 12 minutes 30 seconds, shown as "12:30". ATT 4.25 becomes "04:15".
        assertEquals("12:30", stats.getFormattedTalkTime());
        assertEquals("04:15", stats.getFormattedAvgTalkTime());
        assertEquals(2, stats.getInboundCalls());
        // IM 150 is read as seconds, giving 2 minutes 30, "02:30". IAVG 75.0 gives "01:15".
        assertEquals("02:30", stats.getFormattedInboundMinutes());
        assertEquals("01:15", stats.getFormattedInboundAvgTalkTime());
        assertEquals(4, stats.getOutboundAttempts());
        // OM 3725 seconds is 1 hour 2 minutes 5 seconds. Once an hour is reached, an hours field
        // appears, padded with a leading space. OAvg 62.4 becomes "01:02", with the fraction
        // dropped.
        assertEquals(" 1:02:05", stats.getFormattedOutboundMinutes());
        assertEquals("01:02", stats.getFormattedOutboundAvgTalkTime());
    }

    @Test
    public void dailyStatsMissingKeysAreZeroAndABadValueZeroesAll() throws Exception {
        // Keys missing from the reply read as zero, so talk time is "00:00".
        DailyCallStats partial = DailyCallStats.fromJson(new JsonResponse("{\"CH\":5}"));
        assertEquals(5, partial.getCallsHandled());
        assertEquals("00:00", partial.getFormattedTalkTime());
        // One non-numeric value zeroes every field, including the valid CH of 5.
        DailyCallStats bad = DailyCallStats.fromJson(new JsonResponse("{\"CH\":5,\"IA\":\"many\"}"));
        assertEquals(0, bad.getCallsHandled());
        // A null reply gives null rather than an empty stats object.
        assertNull(DailyCallStats.fromJson(null));
    }

    @Test
    public void aQueueIsReadWithTheUsersAgentEntry() throws Exception {
        CallQueue queue = CallQueue.fromJson(new JsonResponse("{\"id\":\"5000\",\"queue_name\":\"5000\",\"domain\":\"demo.example\","
                + "\"description\":\"Support\",\"huntgroup_option\":\"RoundRobin\",\"auto_logout\":1,\"agent_available_count\":2,"
                + "\"agent\":{\"id\":\"5000-1001\",\"domain\":\"demo.example\",\"stat\":\"available\",\"entry_option\":\"manual\"}}"));
        assertEquals("5000", queue.getName());
        assertEquals("Support", queue.getDescription());
        assertTrue(queue.isAutoLogout());
        assertEquals(2, queue.getAgentAvailableCount());
        assertEquals("available", queue.getAgent().getStat());
        // isSameQueue compares only ids: a reply holding just id 5000 counts as the same queue.
        assertTrue(queue.isSameQueue(CallQueue.fromJson(new JsonResponse("{\"id\":\"5000\"}"))));

        // auto_logout reads 1 and "yes" as true and "no" as false.
        assertTrue(CallQueue.fromJson(new JsonResponse("{\"id\":\"1\",\"auto_logout\":\"yes\"}")).isAutoLogout());
        assertFalse(CallQueue.fromJson(new JsonResponse("{\"id\":\"1\",\"auto_logout\":\"no\"}")).isAutoLogout());
        // Without an "agent" object, the queue has no agent.
        assertNull(CallQueue.fromJson(new JsonResponse("{\"id\":\"1\"}")).getAgent());
        // A count that is not a number drops the whole queue to an empty one.
        assertEquals("", CallQueue.fromJson(new JsonResponse("{\"id\":\"7\",\"agent_available_count\":\"lots\"}")).getId());
    }

    @Test
    public void anAgentReadsOnlineWhenAvailableOrImmediateElseOffline() throws Exception {
        // Built with null; getAgentStatusMsg works on the agent alone.
        AgentListAdapter adapter = new AgentListAdapter(null);
        assertEquals("Online", adapter.getAgentStatusMsg(agent("available", "manual")));
        assertEquals("Offline", adapter.getAgentStatusMsg(agent("unavailable", "manual")));
        // An entry option of "immediate" reads Online even when the status is unavailable.
        assertEquals("Online", adapter.getAgentStatusMsg(agent("unavailable", "immediate")));
    }

    private static QueueAgent agent(String stat, String entryOption) throws Exception {
        return QueueAgent.fromJson(new JsonResponse("{\"id\":\"1\",\"domain\":\"d\",\"stat\":\"" + stat
                + "\",\"entry_option\":\"" + entryOption + "\"}"));
    }

    @Test
    public void theChipShowsAStatusTrimmedWithACapital() {
        // Surrounding spaces are trimmed and only the first letter is capitalised. null gives an
        // empty string.
        assertEquals("Lunch", StatusLabels.toDisplayText(" lunch ").toString());
        assertEquals("On a call", StatusLabels.toDisplayText("on a call").toString());
        assertEquals("", StatusLabels.toDisplayText(null).toString());
    }
}
