/*
 * Holds one day's call statistics parsed from a JSON object with short keys, and formats the time
 * values for display through TimeFormat. fromJson reads each key if present and defaults it to
 * zero. Any read failure replaces the whole result with an all-zero instance. Total and average
 * talk time go through the minutes formatter, while the inbound and outbound figures go through
 * the seconds formatter.
 */
package app.callqueue;

import android.util.Log;

import app.time2.TimeFormat;
import app.json.JsonResponse;

public class DailyCallStats {

    private int callsHandled;

    private double talkTime;

    private double avgTalkTime;

    private int inboundCalls;

    private int inboundMinutes;

    private double inboundAvgTalkTime;

    private int outboundAttempts;

    private int outboundMinutes;

    private double outboundAvgTalkTime;

    /**
     * All-zero stats, returned by fromJson when parsing throws.
     */
    public DailyCallStats() {
        callsHandled = 0;
        talkTime = 0;
        avgTalkTime = 0;
        inboundCalls = 0;
        inboundMinutes = 0;
        inboundAvgTalkTime = 0;
        outboundAttempts = 0;
        outboundMinutes = 0;
        outboundAvgTalkTime = 0;
    }

    /**
     * The parameter order differs from the field order: the outbound fields come before
     * inboundAvgTalkTime, which is last. fromJson passes its values in this order.
     */
    public DailyCallStats(int callsHandled, double talkTime, double avgTalkTime, int inboundCalls, int inboundMinutes, int outboundAttempts, int outboundMinutes, double outboundAvgTalkTime, double inboundAvgTalkTime) {
        this.callsHandled = callsHandled;
        this.talkTime = talkTime;
        this.avgTalkTime = avgTalkTime;
        this.inboundCalls = inboundCalls;
        this.inboundMinutes = inboundMinutes;
        this.inboundAvgTalkTime = inboundAvgTalkTime;
        this.outboundAttempts = outboundAttempts;
        this.outboundMinutes = outboundMinutes;
        this.outboundAvgTalkTime = outboundAvgTalkTime;
    }


    /**
     * Returns null for null input but an all-zero instance for a parse error, so callers must
     * handle both. If any single read throws, the values already read are discarded too.
     */
    public static DailyCallStats fromJson(JsonResponse json) {
        if (json == null) return null;

        try {

            int callsHandled = 0;
            if(json.has("CH")) callsHandled = json.getInt("CH");

            double talkTime = 0;
            if(json.has("TT")) talkTime = json.getDouble("TT");

            double avgTalkTime = 0;
            if(json.has("ATT")) avgTalkTime = json.getDouble("ATT");

            int inboundCalls = 0;
            if(json.has("IA")) inboundCalls = json.getInt("IA");

            int inboundMinutes = 0;
            if(json.has("IM")) inboundMinutes = json.getInt("IM");

            double inboundAvgTalkTime = 0;
            if(json.has("IAVG")) inboundAvgTalkTime = json.getDouble("IAVG");

            int outboundAttempts = 0;
            if(json.has("OATT")) outboundAttempts = json.getInt("OATT");

            int outboundMinutes = 0;
            if(json.has("OM")) outboundMinutes = json.getInt("OM");

            double outboundAvgTalkTime = 0;
            if(json.has("OAvg")) outboundAvgTalkTime = json.getDouble("OAvg");

            return new DailyCallStats(callsHandled, talkTime, avgTalkTime, inboundCalls, inboundMinutes, outboundAttempts, outboundMinutes, outboundAvgTalkTime, inboundAvgTalkTime);

        } catch (Exception e) {
            Log.d("DailyCallStats", "fromJson: Error parsing the daily stats");
            e.printStackTrace();
            return new DailyCallStats();
        }

    }

    /**
     * One-line summary for logging. inboundAvgTalkTime is not included.
     */
    public String describe() {
        return "Calls handled: " + callsHandled +
                " Talk time: " + talkTime +
                " Average talk time: " + avgTalkTime +
                " Inbound calls: " + inboundCalls +
                " Inbound minutes (in sec): " + inboundMinutes +
                " Outbound attempts " + outboundAttempts +
                " Outbound minutes (in sec): " + outboundMinutes +
                " Outbound average talk time: " + outboundAvgTalkTime;
    }

    public String getFormattedAvgTalkTime() {
        return TimeFormat.formatMinutes(avgTalkTime);
    }

    public int getCallsHandled() {
        return callsHandled;
    }

    public String getFormattedInboundAvgTalkTime() {
        return TimeFormat.formatSeconds(inboundAvgTalkTime);
    }

    public int getInboundCalls() {
        return inboundCalls;
    }

    /**
     * Passes the int minute count to the seconds formatter, which matches the "(in sec)" label in
     * describe.
     */
    public String getFormattedInboundMinutes() {
        return TimeFormat.formatSeconds(inboundMinutes);
    }

    public String getFormattedOutboundAvgTalkTime() {
        return TimeFormat.formatSeconds(outboundAvgTalkTime);
    }

    public int getOutboundAttempts() {
        return outboundAttempts;
    }

    public String getFormattedOutboundMinutes() {
        return TimeFormat.formatSeconds(outboundMinutes);
    }

    /**
     * talkTime and avgTalkTime are minutes (formatMinutes); the inbound and outbound averages are
     * seconds (formatSeconds).
     */
    public String getFormattedTalkTime() {
        return TimeFormat.formatMinutes(talkTime);
    }
}
