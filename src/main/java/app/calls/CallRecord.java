/*
 * Represents one call-history row stored by Room and also fetches history pages from the server
 * through the shared instance from getInstance. loadHistory sends a request with itself as every
 * callback, and onSuccess passes the JSON to processCallHistory. That method turns entries into
 * records, hands the list to CallHistoryFragment and may request another page. Static dates and
 * counters shared across calls define a sixty-day window that slides back after short pages, and
 * clearAll resets it. Static helpers put record fields into views.
 */
package app.calls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import app.auth.AuthTokenManager;
import app.auth.ConfigLoader;
import app.auth.PhoneFormatter;
import app.util.AppLog;
import app.util.TimeAgoFormatter;
import app.voicemail.CallHistoryFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.yokonetworks.yokomobile.R;

import app.json.JsonArray;
import app.json.JsonResponse;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@Entity(tableName = "call_history_table", primaryKeys = {"time", "number"})
public class CallRecord implements AuthTokenManager.SuccessCallback, AuthTokenManager.ErrorCallback, AuthTokenManager.ResponseHook, Serializable {
    @ColumnInfo(name = "duration")
    private int durationSeconds;
    @NonNull
    @ColumnInfo(name = "time")
    private String startTime;
    @ColumnInfo(name = "type")
    private int callType;
    @NonNull
    public String number;
    public String name;
    @ColumnInfo(name = "isRefreshed")
    private boolean ascending;
    public Contact contact;

    private String byAction;
    private String byDomain;
    private String bySub;
    private String queueName;
    @NonNull
    public String domain;
    private String origDomain;

    // totalCount is the paging offset within the current window and returns to 0 whenever the
    // window moves. accumulatedCount keeps growing until resetCounters runs.
    public static int totalCount;
    public static int lastFetchCount;
    public static int accumulatedCount;

    @ColumnInfo(name = "currentDate")
    private Date timestamp;
    // These shared dates bound non-ascending requests and are changed in place when the window
    // slides. The long literal keeps the 60-day span of 5,184,000,000 ms from overflowing int
    // arithmetic.
    private static Date currentDate = new Date(System.currentTimeMillis());
    private static Date cutoffDate = new Date(currentDate.getTime() - (2L * 30 * 24 * 60 * 60 * 1000)); // 2 months

    private static final String TAG = "CallHistory";
    private static CallRecord instance;

    // Limits the retry after a non-ascending fetch with no entries to a single attempt before
    // refreshing is reported done.
    private static int emptyFetchCount = 0;

    @Ignore
    public CallRecord(int durationSeconds, String startTime, int callType, String number, String name, boolean ascending, String byAction, String byDomain, String bySub, String queueName, String domain, String origDomain) {
        this.durationSeconds = durationSeconds;
        this.startTime = startTime;
        this.callType = callType;
        this.number = number;
        this.name = name;
        this.ascending = ascending;

        this.byAction = byAction;
        this.byDomain = byDomain;
        this.bySub = bySub;
        this.queueName = queueName;

        this.domain = domain;
        this.origDomain = origDomain;
    }

    public CallRecord() {
        // Empty constructor
    }

    public int getDuration() {
        return durationSeconds;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getCallType() {
        return callType;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getByAction() {
        return byAction;
    }

    public String getByDomain() {
        return byDomain;
    }

    public String getBySub() {
        return bySub;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getOrigDomain() {
        return origDomain;
    }

    public void setByAction(String byAction) {
        this.byAction = byAction;
    }

    public void setByDomain(String byDomain) {
        this.byDomain = byDomain;
    }

    public void setBySub(String bySub) {
        this.bySub = bySub;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public void setOrigDomain(String origDomain) {
        this.origDomain = origDomain;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public static CallRecord getInstance() {
        if (instance == null) {
            instance = new CallRecord();
        }
        return instance;
    }

    // Returns without a request until CallHistoryFragment has a context. Only "1" selects
    // ascending; any other value, including the "0" used for retries, reads the sliding window.
    // timestamp is set before the parameters are built because the ascending end date reads it.
    public void loadHistory(String asc) {
        Fragment fragment = CallHistoryFragment.instance;
        if (fragment == null || fragment.getContext() == null) return;
        ascending = asc.contentEquals("1");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date todayDate = new Date(System.currentTimeMillis());
        Date twoMonthsAgo = new Date(todayDate.getTime() - (2L * 30 * 24 * 60 * 60 * 1000));
        timestamp = todayDate;
        HashMap<String, String> params = buildQueryParams(format, twoMonthsAgo);

        AuthTokenManager.sendRequest(
                fragment.getContext(),
                UserSession.instance.getApiRoot(),
                params,
                this,
                this,
                this
        );
    }

    // Pages hold 20 entries, and start is sent only once a page has arrived in the current window.
    // Ascending requests cover the last 60 days up to now, and the others run from cutoffDate to
    // currentDate, both in UTC.
    private HashMap<String, String> buildQueryParams(DateFormat format, Date twoMonthsAgo) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "cdr2");
        params.put("format", "json");
        params.put("action", "read");
        params.put("uid", UserSession.getUserAddress());
        params.put("limit", Integer.toString(20));
        if (totalCount > 0) params.put("start", Integer.toString(totalCount));
        params.put("start_date", format.format(ascending ? twoMonthsAgo : cutoffDate));
        params.put("end_date", format.format(ascending ? timestamp : currentDate));
        params.put("raw", "yes");
        if (ascending) params.put("is_asc", "true");
        return params;
    }

    @Override
    public void onNetworkResponse(NetworkResponse response, int statusCode, Object data) {
        if (response != null) {
            AppLog.debug("Volley response code", response.statusCode + response.headers.toString());
        }
    }

    @Override
    public void onError(VolleyError error, int statusCode, Object data) {
        // Errors without a network response are not logged at all.
        if (error == null || error.networkResponse == null) return;
        if (error.networkResponse.headers != null) {
            AppLog.error("Volley Error CallHistory", error.getMessage() + " " + error.networkResponse.headers.toString());
        } else if (error.getMessage() != null) {
            AppLog.error("Volley error callhistory", error.getMessage());
        }
    }

    @Override
    public void onSuccess(String response, int statusCode, Object responseObject) {
        if (response != null) {
            AppLog.debug(TAG, "Volley Response CallHistory is not null, calling processCallHistory");
            processCallHistory(response, CallHistoryFragment.instance, this.ascending);
        }
    }

    // The counters are raised by the full page length before entries are read. Skipped MoveMyCall
    // entries therefore still advance the paging offset.
    private void processCallHistory(String json, CallHistoryFragment context, boolean ascending) {
        int i = 0;
        try {
            JsonArray call_history = new JsonArray(json);
            Calendar c = Calendar.getInstance();
            c.setTime(currentDate);

            AppLog.debug("processCallHistory", "size of elements: " + call_history.length() + ", all elements: " + call_history);
            ArrayList<CallRecord> finalCallHistory = new ArrayList<>();

            totalCount += call_history.length();
            lastFetchCount = call_history.length();
            accumulatedCount += lastFetchCount;

            for (i = 0; i < call_history.length(); i++) {
                JsonResponse entry = call_history.getObject(i);
                String address, displayName, contactName;
                int cType;

                if (entry.has("orig_to_user")) {
                    if (entry.getString("orig_to_user").equals("MoveMyCall")) continue;

                    // Type codes are 1 for an answered outbound call and 3 for an unanswered one
                    // (voicemail target or time_answer "0"). Inbound calls are 2 when missed and 0
                    // when answered.
                    boolean ownerIsCaller = entry.getString("orig_sub").contentEquals(UserSession.getUserName());
                    if (ownerIsCaller) {
                        boolean answered = !(entry.getString("term_to_uri").contentEquals("VMail") ||
                                entry.getString("time_answer").contentEquals("0"));
                        cType = answered ? 1 : 3;
                        address = entry.getString("orig_to_user");
                        displayName = address;
                    } else {
                        boolean missed = entry.getString("term_to_uri").contentEquals("VMail") ||
                                entry.getString("time_answer").contentEquals("") ||
                                entry.getString("time_answer").contentEquals("0000-00-00 00:00:00") ||
                                entry.getString("time_answer").contentEquals("0");
                        cType = missed ? 2 : 0;
                        address = entry.getString("orig_from_uri");
                        displayName = entry.getString("orig_from_name");
                    }

                    contactName = entry.getString("name");
                    JsonResponse cdr = entry.has("CdrR") ? entry.getObject("CdrR") : null;
                    // Looks up the queue name from the CdrR by_sub value, which is null when the
                    // entry has no CdrR.
                    String queue = CallHistoryFragment.instance.resolveQueueName(extractBySub(cdr));
                    AppLog.debug("CallHistory", "Queue name is " + queue + " for CdrR " + cdr);
                    String byAction = cdr != null ? cdr.getString("by_action") : null;
                    String byDomain = cdr != null ? cdr.getString("by_domain") : null;
                    String bySub = cdr != null ? cdr.getString("by_sub") : null;
                    String origDomain = cdr != null ? cdr.getString("orig_domain") : null;


                    // Because || binds tighter than ?:, an outbound call always offers the name
                    // field. An inbound call offers it only when it is non-empty and not "null",
                    // and otherwise uses the caller name. resolveDisplayName still prefers this
                    // instance's contact.
                    CallRecord finalRecord = new CallRecord(
                            entry.getInt("duration"),
                            entry.getString("time_start"),
                            cType,
                            formatNumber(address),
                            resolveDisplayName(formatNumber(address), ownerIsCaller || (contactName != null && !contactName.isEmpty() && !contactName.equals("null")) ? contactName : displayName, contact, context.getVoicemailLabel(), context.getContext()),
                            ascending, byAction, byDomain, bySub, queue, entry.getString("domain"), origDomain
                    );

                    if (!finalCallHistory.contains(finalRecord)) {
                        finalCallHistory.add(finalRecord);
                    }

                } else {

                    if ("null".equals(entry.getString("name"))) {}

                    // This layout's type codes 0 and 1 are swapped to match this class's inbound 0
                    // and outbound 1; other values pass through unchanged.
                    cType = Integer.parseInt(entry.getString("type"));
                    if (cType == 0) {
                        cType = 1;
                    } else if (cType == 1) {
                        cType = 0;
                    }

                    // Here time_start holds epoch seconds, which are rewritten as a GMT
                    // "yyyy-MM-dd HH:mm:ss" string.
                    long epoch = Integer.parseInt(entry.getString("time_start"));
                    Date date = new Date(epoch * 1000L);
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));

                    String time = format.format(date);
                    displayName = entry.getString("name");
                    // Outbound types read the dialed URI; the other types read the number field.
                    contactName = entry.getString(cType == 3 || cType == 1 ? "orig_to_uri" : "number");

                    JsonResponse cdr = entry.has("CdrR") ? entry.getObject("CdrR") : null;

                    String queue = CallHistoryFragment.instance.resolveQueueName(extractBySub(cdr));
                    String byAction = cdr != null ? cdr.getString("by_action") : null;
                    String byDomain = cdr != null ? cdr.getString("by_domain") : null;
                    String bySub = cdr != null ? cdr.getString("by_sub") : null;
                    String origDomain = cdr != null ? cdr.getString("orig_domain") : null;

                    AppLog.debug("CallHistory", "Queue name is " + queue + " for CdrR " + cdr);

                    CallRecord finalRecord = new CallRecord(
                            entry.getInt("duration"),
                            time,
                            cType,
                            formatNumber(contactName),
                            resolveDisplayName(formatNumber(contactName), displayName, contact, context.getVoicemailLabel(), context.getContext()),
                            ascending, byAction, byDomain, bySub,
                            queue, entry.getString("domain"), origDomain
                    );

                    if (!finalCallHistory.contains(finalRecord)) {
                        finalCallHistory.add(finalRecord);
                    }
                }
            }

            // A short page means this date range is exhausted: move the window back by two months
            if (call_history.length() < 20) {
                // For example, with currentDate at now, the next window runs from 120 to 60 days
                // ago. Resetting totalCount makes the next request start at offset 0.
                currentDate.setTime(currentDate.getTime() - (2L * 30 * 24 * 60 * 60 * 1000));
                cutoffDate.setTime(currentDate.getTime() - (2L * 30 * 24 * 60 * 60 * 1000));
                totalCount = 0;
            }

            context.setCallHistory(finalCallHistory);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retries once when a non-ascending fetch read no entries; i also stays 0 when parsing
        // throws before the loop. It keeps stepping back while pages are empty and cutoffDate
        // stays within two years, about a dozen 60-day steps. Otherwise the fragment is told that
        // refreshing is done.
        if ((i == 0 && emptyFetchCount < 1 && !ascending) ||
                (lastFetchCount == 0 && isWithinHistoryLimit())) {
            loadHistory("0");
            emptyFetchCount++;
        } else {
            if (context != null) context.onRefreshDone();
            emptyFetchCount = 0;
        }
    }

    // Empties the shown list and restarts the window at the current time.
    public static void clearAll() {
        CallHistoryFragment fragment = CallHistoryFragment.instance;
        if (fragment != null) {
            fragment.clearHistory();
        }
        resetCounters();
        emptyFetchCount = 0;
    }

    private static void resetCounters() {
        currentDate = new Date(System.currentTimeMillis());
        cutoffDate = new Date(currentDate.getTime() - (2L * 30 * 24 * 60 * 60 * 1000));
        totalCount = 0;
        lastFetchCount = 0;
        accumulatedCount = 0;
    }

    // Joins the non-zero hours, minutes and seconds with singular or plural resource words. For
    // example, 3725 gives 1 hour, 2 minutes and 5 seconds, and 0 gives an empty string.
    public String formatDurationLong(Context context) {
        int secs = durationSeconds % 60;
        int mins = (durationSeconds / 60) % 60;
        int hrs = (durationSeconds / 60) / 60;
        String text = "";
        if (hrs > 0) {
            text += hrs + " " + context.getString(hrs == 1 ? R.string.hour_singular : R.string.hour_plural) + ", ";
        }
        if (mins > 0) {
            text += mins + " " + context.getString(mins == 1 ? R.string.minute_singular : R.string.minute_plural) + ", ";
        }
        if (secs > 0) {
            text += secs + " " + context.getString(secs == 1 ? R.string.second_singular : R.string.second_plural);
        }
        return text;
    }

    public String getCallTypeLabel(Context context) {
        switch (callType) {
            case 0: return context == null ? "Inbound Call" : context.getString(R.string.inbound_call);
            case 1: return context == null ? "Outbound Call" : context.getString(R.string.outbound_call);
            case 2: return context == null ? "Missed Call" : context.getString(R.string.missed_call);
            case 3: return context == null ? "Outbound Call" : context.getString(R.string.outbound_call);
            default: return "";
        }
    }

    // Minutes are zero-padded only when hours are shown: 65 gives "1:05", and 3725 gives
    // "1:02:05".
    public String formatDuration() {
        int seconds = durationSeconds % 60;
        int minutes = (durationSeconds / 60) % 60;
        int hours = (durationSeconds / 60) / 60;
        String sec = seconds < 10 ? "0" + seconds : seconds + "";
        String min = minutes < 10 && hours > 0 ? "0" + minutes : minutes + "";
        return hours > 0 ? hours + ":" + min + ":" + sec : min + ":" + sec;
    }

    // Parses startTime and shifts it by the default zone's raw offset. It adds the DST offset when
    // the shifted instant falls in daylight time, then formats weekday, month, day, year and
    // 12-hour time. If parsing fails, the calendar keeps the current time it was created with.
    public String formatStartTime() {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar.getInstance().getTimeZone();
        String gmt = TimeZone.getDefault().getID();
        try {
            c.setTime(sdf.parse(startTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long time = c.getTime().getTime() + TimeZone.getTimeZone(gmt).getRawOffset();

        Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone(gmt));
        c2.setTimeInMillis(time);
        if (TimeZone.getTimeZone(gmt).inDaylightTime(c2.getTime())) {
            time += c2.get(Calendar.DST_OFFSET);
        }

        Date convertedDate = new Date(time);
        try {
            return (new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm aaa").format(convertedDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Loads the session configuration first if none exists. The record's domain is origDomain,
    // else byDomain, else domain.
    public boolean isCurrentDomain(Context context) {
        if (UserSession.instance == null) {
            UserSession.instance = ConfigLoader.load(context);
        }
        String d = origDomain != null ? origDomain : byDomain != null ? byDomain : domain;
        AppLog.debug(TAG,
                "Current domain is " + UserSession.getDomain() +
                        ", call history domain is " + d +
                        ", returning " + d.equals(UserSession.getDomain()));
        return d.equals(UserSession.getDomain());
    }

    // True only when bySub and byDomain are present and not "null" in any case, and byAction
    // contains "queue" in any case.
    public boolean isQueueCall() {
        return !(bySub == null || bySub.equals("") || bySub.equalsIgnoreCase("null") ||
                byDomain == null || byDomain.equals("") || byDomain.equalsIgnoreCase("null") ||
                byAction == null || byAction.equals("") || !byAction.toLowerCase().contains("queue"));
    }

    // Returns null for a missing CdrR or when reading by_sub throws.
    public String extractBySub(JsonResponse cdr) {
        try {
            return cdr == null ? null : cdr.getString("by_sub");
        } catch (Exception ignored) {
            return null;
        }
    }

    // A queue call with a resolved queue name shows a headset icon, "via" and the queue. A record
    // whose contact has a non-empty name, or a view without a context, shows the formatted number.
    // All other records show the unknown label.
    public static void setDisplayName(TextView textView, CallRecord cr) {
        if (cr == null) return;
        String q = cr.getQueueName();
        if (cr.isQueueCall() && q != null) {
            textView.setText(buildViaSpan(q, textView.getContext()));
        } else if ((cr.contact != null &&
                cr.contact.getDisplayName(textView.getContext()) != null &&
                !cr.contact.getDisplayName(textView.getContext()).equals("")) ||
                textView.getContext() == null) {
            textView.setText(PhoneFormatter.format(cr.number));
        } else {
            textView.setText(textView.getContext().getString(R.string.unknown));
        }
    }

    // Checks in order: a blank or "null" number gives empty text and 5001 gives the voicemail
    // label. Then come a non-empty contact name, a fallback name other than "null", and finally
    // the number itself.
    private static String resolveDisplayName(String number, String fallbackName, Contact contact, String vmailLabel, Context context) {
        if (number == null || number.equals("") || number.equals("null")) return "";
        if (number.equals("5001")) return vmailLabel;
        if (contact != null && contact.getDisplayName(context) != null && !contact.getDisplayName(context).equals("")) {
            return contact.getDisplayName(context);
        } else if (fallbackName != null && !fallbackName.equals("") && !fallbackName.equals("null")) {
            return fallbackName;
        } else {
            return number;
        }
    }

    // Keeps the user part between "sip:" and "@". Percent-encoded parts are URL-decoded, and
    // others keep only digits, so "sip:10-01@host" becomes "1001". A null number or one without
    // "sip:" comes back unchanged through the catch.
    private static String formatNumber(String number) {
        try {
            AppLog.debug(TAG, "formatNumber: Received: " + number);
            String formatted = number.split("@")[0].split("sip:")[1];
            if (formatted.contains("%")) {
                formatted = URLDecoder.decode(formatted, StandardCharsets.UTF_8.name());
                AppLog.debug(TAG, "formatNumber: URL decoded: " + formatted);
            } else {
                formatted = formatted.replaceAll("\\D", "");
                AppLog.debug(TAG, "formatNumber: Number is not URL encoded, letters removed from String: " + formatted);
            }
            return formatted;
        } catch (Exception ignored) {
            return number;
        }
    }

    // True while cutoffDate is no more than two calendar years before now.
    public static boolean isWithinHistoryLimit() {
        return cutoffDate.getTime() >= getTwoYearsAgo().getTime();
    }

    private static Date getTwoYearsAgo() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.add(Calendar.YEAR, -2);
        return new Date(cal.getTimeInMillis());
    }

    // Shows "Just now" when the view has no context.
    public static void setRelativeTime(TextView textView, String time) {
        if (textView.getContext() != null)
            textView.setText(TimeAgoFormatter.formatTimeAgo(time, textView.getContext()));
        else textView.setText("Just now");
    }

    public static void setPlainText(TextView textView, String text) {
        textView.setText(text);
    }

    public static void setContactName(TextView name, Contact contact, String number) {
        if (contact == null) {
            // null or "null" shows nothing. Any other number is shown formatted.
            if (number == null || number.equals("null")) {
                name.setText("");
            } else {
                name.setText(PhoneFormatter.format(number));
            }
        } else {
            name.setText(contact.getDisplayName(name.getContext()));
        }
    }

    // A click hands the whole record to the detail screen, serialized in a Bundle under
    // "call_history". Nothing happens once the fragment is gone.
    public static void setOnClickOpenDetails(CardView view, CallRecord cr) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CallHistoryFragment.instance != null) {
                    AppLog.debug(TAG, "Number: " + cr.number + ", Contact: " +
                            (cr.contact != null ? cr.contact.getDisplayName(view.getContext()) : "null"));
                    Bundle b = new Bundle();
                    b.putSerializable("call_history", cr);
                    CallHistoryFragment.instance.showCallDetail(b, cr.contact);
                }
            }
        });
    }

    // Code 0 is inbound in blue and 1 outbound in green; 2 missed and 3 unanswered outbound are
    // red. Other codes leave the image untouched.
    public static void setCallTypeIcon(ImageView image, int callType) {
        if (image.getContext() == null) return;
        Context context = image.getContext();
        switch (callType) {
            case 0: image.setImageResource(R.drawable.ic_call_received_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.blue), PorterDuff.Mode.SRC_ATOP); break;
            case 1: image.setImageResource(R.drawable.ic_call_made_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_ATOP); break;
            case 2: image.setImageResource(R.drawable.ic_call_missed_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_ATOP); break;
            case 3: image.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_ATOP); break;
        }
    }

    // The icon replaces the first of the two leading spaces, and the second space keeps a gap
    // before the text.
    private static Spanned buildViaSpan(String queueName, Context context) {
        ImageSpan span = new ImageSpan(context, R.drawable.ic_headset_mic_call_history);
        SpannableString text = new SpannableString("  " + context.getString(R.string.via) + " " + queueName);
        text.setSpan(span, 0, 1, 0);
        return text;
    }
}
