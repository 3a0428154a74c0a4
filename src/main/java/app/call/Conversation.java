/*
 * Models one message session row and keeps the static list of rows that the chat screen reads.
 * fetchConversations sends a messagesession read request through AuthTokenManager; on success
 * parseConversations runs on LinphoneActivity.backgroundExecutor, builds a fresh list, filters it
 * with shouldShow, sorts it newest first, then posts to the main thread to replace the shared list
 * and notify ChatAndSMSFragment. removeBySessionId, moveToTop, markConversationRead and
 * findBySessionId search or edit that shared list in place on the caller's thread. The bind
 * methods fill row views from a row's values, and each instance looks up an Account and a Contact
 * from its remote address without the domain when built.
 */
package app.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.linphone.LinphoneActivity;

import app.auth.AuthTokenManager;
import app.auth.ContactUtility;
import app.auth.PhoneFormatter;
import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.UserSession;
import app.json.JsonArray;
import app.json.JsonResponse;
import app.util.AppLog;
import app.util.TimeAgoFormatter;

public class Conversation {

    /**
     * The list has no lock. On LinphoneActivity.backgroundExecutor, one fetch at a time clears it
     * and parseConversations refills and sorts it.
     */
    public static final ArrayList<Conversation> conversations = new ArrayList<>();
    /**
     * Set true when a fetch starts and set false only in the main-thread post at the end of a
     * parse, and only when the fragment exists; a null response, a failed request or a null
     * fragment leaves it true.
     */
    private static boolean refreshing = false;

    /**
     * May be null; getProviderId, isContactVisible, getSubtitle and getDisplayName check it and
     * fall back.
     */
    private final Account account;
    private final String sessionId;
    private final String remoteAddress;
    private final String smsAni;
    private final String lastTimestamp;
    private final String lastMessage;
    private final String lastSender;
    private final String muted;
    private final String sessionType;
    /**
     * Public and not final, so callers can replace the contact found at construction.
     */
    public Contact contact;
    /**
     * Changed by setLastStatus and markRead; the bind methods set bold text only for the exact
     * value "unread".
     */
    private String lastStatus;
    /**
     * Null unless the JSON row carried a session_name key.
     */
    private String sessionName;
    private ArrayList<String> participants;

    public Conversation(String sessionId, String remoteAddress,
                        String smsAni, String lastTimestamp, String lastMessage,
                        String lastSender, String lastStatus,
                        String muted, ArrayList<String> participants,
                        String sessionType) {
        this.sessionId = sessionId;
        this.remoteAddress = remoteAddress;
        this.smsAni = smsAni;
        this.lastTimestamp = lastTimestamp;
        this.lastMessage = lastMessage;
        this.lastSender = lastSender;
        this.lastStatus = lastStatus;
        this.muted = muted;

        // Strip domain for account/contact lookup
        int atIndex = remoteAddress.indexOf('@');
        // With no '@' the whole address is used; "5551234@host" gives "5551234", and "5551234"
        // stays as is.
        if (atIndex == -1) atIndex = remoteAddress.length();
        this.account = Account.fromAddress(remoteAddress.substring(0, atIndex));
        this.contact = ContactUtility.findContact(remoteAddress.substring(0, atIndex));
        this.participants = participants;
        this.sessionType = sessionType;
    }

    /**
     * With no device list, every group is allowed. Otherwise the first device whose number
     * contains any participant decides, through its group-MMS flag. Because this is a substring
     * match, "123" matches "5551234". If no device matches, the group is allowed.
     */
    private static boolean isAllowedParticipant(ArrayList<String> participants) {
        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return true;
        }
        for (ContactNumber contactNumber : UserSession.instance.getSmsNumbers()) {
            for (String participant : participants) {
                // Quotes are removed from the participant first; a participant left empty after
                // that matches any number.
                if (contactNumber.getNumber().contains(participant.replaceAll("\"", ""))) {
                    return contactNumber.isGroupMmsCapable();
                }
            }
        }
        return true;
    }

    /**
     * Runs on the background executor and reaches the shared list only through the main-thread
     * post at its end.
     */
    private static void parseConversations(String jsonstring) {
        // Rows are gathered in a list of their own; the shared list, which the main thread reads,
        // is only replaced on the main thread.
        ArrayList<Conversation> parsed = new ArrayList<>();
        try {
            JsonArray objects = new JsonArray(jsonstring);
            for (int i = 0; i < objects.length(); i++) {
                JsonResponse jsonObject = objects.getObject(i);
                AppLog.debug("ConversationsList", jsonObject.toString());

                ArrayList<String> participants = new ArrayList<>();
                // A participants value that is the text "null", in any case, counts as no
                // participants.
                if (jsonObject.has("participants") &&
                        !jsonObject.getString("participants").equalsIgnoreCase("null")) {
                    // Removes backslashes, one leading and one trailing quote, and all brackets,
                    // so ["111","222"] becomes "111","222" and tokenizes into "111" and "222" with
                    // their quotes kept; removeDuplicates and isAllowedParticipant strip those
                    // quotes later.
                    String rawParticipants = jsonObject.getString("participants")
                            .replaceAll("\\\\", "")
                            .replaceAll("^\"|\"$", "")
                            .replaceAll("\\[", "")
                            .replaceAll("\\]", "");
                    // StringTokenizer skips empty tokens, so "a,,b" gives two entries and an empty
                    // string gives none.
                    StringTokenizer tokens = new StringTokenizer(rawParticipants, ",");
                    while (tokens.hasMoreTokens()) {
                        participants.add(tokens.nextToken());
                    }
                }
                AppLog.debug("Tokenized participants", participants.toString());

                Conversation conversation = new Conversation(
                        jsonObject.getString("session_id"),
                        jsonObject.getString("remote"),
                        jsonObject.getString("smsani"),
                        jsonObject.getString("last_timestamp"),
                        jsonObject.getString("last_mesg"),
                        jsonObject.getString("last_sender"),
                        jsonObject.getString("last_status"),
                        jsonObject.getString("muted"),
                        participants,
                        jsonObject.getString("session_type"));

                if (jsonObject.has("session_name")) {
                    conversation.setSessionName(jsonObject.getString("session_name"));
                }

                // Rows that fail shouldShow are dropped, so they never reach the shared list.
                if (shouldShow(participants)) {
                    parsed.add(conversation);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop at that row, but the rows gathered so far are still
            // sorted, published and announced below.
            e.printStackTrace();
        }

        AppLog.debug("ChatAndSMSFragment", "UCInbox calling onUpdate.");
        // This local shadows the static field.
        ArrayList<Conversation> conversations = parsed;
        AppLog.debug("ChatAndSMS", "recentMessages has item count: " + conversations.size());

        // Sorts newest first: returning -1 when o1 is later puts o1 ahead. Equal strings compare
        // as 0, and so does any pair where either timestamp fails to parse.
        conversations.sort(new Comparator<Conversation>() {

            @Override
            public int compare(Conversation o1, Conversation o2) {
                String lastOne = o1.getLastTimestamp();
                String lastTwo = o2.getLastTimestamp();

                if (lastOne.equals(lastTwo)) return 0;

                try {
                    // A new SimpleDateFormat is built for each parse and uses the device's default
                    // time zone; parse reads only a leading match, so trailing text after the
                    // seconds is ignored.
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .parse(lastOne).after(
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                            .parse(lastTwo)) ? -1 : 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
        // Posts run on the main looper in order, so the list is replaced before the fragment
        // callback below reads it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Conversation.conversations.clear();
                Conversation.conversations.addAll(parsed);
            }
        });
        // The fragment is fetched on the background thread; if it is null, no callback is posted
        // and refreshing stays true.
        ChatAndSMSFragment fragment = ChatAndSMSFragment.getInstance();
        if (fragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshing = false;
                    fragment.onConversationsUpdated();
                }
            });
        }
    }

    /**
     * Scans every row and removes the last one with that session id, so only one row goes even if
     * several match.
     */
    public static void removeBySessionId(String sessionId) {
        Conversation match = null;
        for (Conversation conversation : conversations) {
            if (conversation.sessionId.equals(sessionId)) {
                match = conversation;
            }
        }
        if (match != null) {
            conversations.remove(match);
        }
    }

    /**
     * Strips quotes, keeps the first copy of each participant, and drops any that contains the
     * current user name or that isInAllowList matches against the session's SMS numbers. Null or
     * empty input returns null, which buildParticipantsLabel treats as no participants. For
     * example "111", 111 and "222", none of them the user's, give [111, 222].
     */
    private static ArrayList<String> removeDuplicates(ArrayList<String> participants) {

        if (participants == null || participants.isEmpty()) {
            return null;
        }

        AppLog.debug("Remove duplicates", participants.toString());

        ArrayList<String> result = new ArrayList<>();

        for (String participant : participants) {
            participant = participant.replaceAll("\"", "");

            if (result.contains(participant) ||
                    participant.contains(UserSession.getUserName()) ||
                    isInAllowList(participant)) {
                continue;
            }
            result.add(participant);
        }

        return result;
    }

    /**
     * && binds tighter than ||, so rows with no participants always show and group rows show only
     * when group chat is enabled, isApiVersionFortyOnePlus is true and isAllowedParticipant
     * agrees.
     */
    private static boolean shouldShow(ArrayList<String> participants) {
        return
                participants == null || participants.isEmpty() ||
                        UserSession.instance.groupChatEnabled &&
                                UserSession.isApiVersionFortyOnePlus() &&
                                isAllowedParticipant(participants);
    }

    /**
     * Removes the first row with the same session id, if any, then inserts the given object at
     * index 0, so the list holds the new object rather than the old one; with no match the list
     * grows by one.
     */
    public static void moveToTop(Conversation response) {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).sessionId.equals(response.sessionId)) {
                conversations.remove(i);
                break;
            }
        }
        conversations.add(0, response);
    }

    /**
     * Picks the first row whose remote address equals contactid either in full or without its
     * domain, so "5551234" matches "5551234@host". It returns "" when nothing matches.
     */
    public static String markConversationRead(String contactid) {
        int index = -1;

        for (int i = 0; i < conversations.size(); i++) {
            String remoteAddress = conversations.get(i).getRemoteAddress();

            int atIndex = remoteAddress.indexOf('@');
            if (atIndex == -1) atIndex = remoteAddress.length();
            String cleanAddress = remoteAddress.substring(0, atIndex);

            if (remoteAddress.equals(contactid) || cleanAddress.equals(contactid)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return "";
        }
        // Only the local status changes; no request is sent here.
        conversations.get(index).markRead();
        return conversations.get(index).getSessionId();
    }

    /**
     * Returns the first row with that id, skipping null rows; a null id, an empty list or no match
     * gives null.
     */
    public static Conversation findBySessionId(String uuid) {
        if (uuid != null && conversations != null && !conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                if (conversation != null && conversation.sessionId.equals(uuid)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /**
     * One participant shows that participant's name; none shows the current user's name, or "" if
     * that user is unknown. Two gives "A and B". Three or more gives "A, +N more", where N =
     * size - 1; four participants give "A, +3 more". Without a context, English words are used. Unknown numbers go through
     * PhoneFormatter.
     */
    private static String buildParticipantsLabel(ArrayList<String> participants) {

        Context context = ChatAndSMSFragment.getInstance() != null ?
                ChatAndSMSFragment.getInstance().getContext() : null;

        if (participants != null && participants.size() == 1) {
            Contact other = ContactUtility.findContact(participants.get(0));
            return other != null ? other.getDisplayName(context) : PhoneFormatter.format(participants.get(0));
        }
        // No participants: fall back to the current user
        if (participants == null || participants.size() < 2) {
            Contact self = ContactUtility.findContact(UserSession.getUserName());
            return self != null ? self.getDisplayName(context) : "";
        }

        // Exactly two participants
        if (participants.size() == 2) {
            Contact first = ContactUtility.findContact(participants.get(0));
            Contact second = ContactUtility.findContact(participants.get(1));

            String firstName = first != null ?
                    first.getDisplayName(context) : PhoneFormatter.format(participants.get(0));
            String secondName = second != null ?
                    second.getDisplayName(context) : PhoneFormatter.format(participants.get(1));

            String andWord = context != null ? context.getString(R.string.firebase_and) : "and";
            return firstName + " " + andWord + " " + secondName;
        }

        // Three or more participants
        String moreWord = context != null ?
                " " + context.getString(R.string.firebase_more) : " more";

        Contact firstContact = ContactUtility.findContact(participants.get(0));
        int remainingCount = participants.size() - 1;

        if (firstContact == null) {
            return PhoneFormatter.format(participants.get(0)) + ", +" + remainingCount + moreWord;
        }
        return firstContact.getDisplayName(context) + ", +" + remainingCount + moreWord;
    }

    /**
     * The list keeps its rows until the background parse of a non-null response completes, and
     * is then replaced on the main thread.
     */
    public static void fetchConversations(final Context context) {
        refreshing = true;
        AuthTokenManager.sendRequest(
                context,
                UserSession.instance.getApiRoot(),
                buildRequestParams(),
                new AuthTokenManager.SuccessCallback() {
                    @Override
                    public void onSuccess(String response, int statusCode, Object data) {
                        // A null body stops here with no parse, so the list keeps its rows and
                        // refreshing stays true.
                        if (response == null) return;
                        AppLog.debug("Volley Response New Messages", response);
                        // Parsing, contact lookups and sorting run on the executor, not on the
                        // thread that delivered the response.
                        LinphoneActivity.backgroundExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                parseConversations(response);
                            }
                        });
                    }
                },
                new AuthTokenManager.ErrorCallback() {
                    @Override
                    public void onError(com.android.volley.VolleyError error, int statusCode, Object data) {
                        // Errors whose networkResponse is null are not logged.
                        if (error == null || error.networkResponse == null) return;

                        // Logs the message with the headers when they exist, otherwise the message
                        // alone if it is non-null.
                        if (error.networkResponse.headers != null) {
                            AppLog.error("Volley Error New Messages",
                                    error.getMessage() + " " + error.networkResponse.headers.toString());
                        } else if (error.getMessage() != null) {
                            AppLog.error("Volley error new messages", error.getMessage());
                        }
                    }
                },
                new AuthTokenManager.ResponseHook() {
                    @Override
                    public void onNetworkResponse(com.android.volley.NetworkResponse response, int statusCode, Object data) {
                        if (response != null) {
                            // The status code is joined to the header map with no separator
                            // between them.
                            AppLog.debug("Volley response code",
                                    response.statusCode + response.headers.toString());
                        }
                    }
                }
        );
    }

    /**
     * Asks for the messagesession object to be read as JSON for the current user name and domain,
     * both taken from UserSession at call time.
     */
    private static HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "messagesession");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserName());
        return params;
    }

    /**
     * True when any of the session's SMS numbers contains the participant; with no SMS numbers
     * nothing matches, so removeDuplicates then keeps every number not containing the user name.
     */
    private static boolean isInAllowList(String participant) {
        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return false;
        }

        for (ContactNumber contactNumber : UserSession.instance.getSmsNumbers()) {
            if (contactNumber.getNumber().contains(participant) ||
                    contactNumber.getNumber().equals(participant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from the start of a fetch until its parse result is posted to the fragment.
     */
    public static synchronized boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Any participants hide the image; otherwise it shows for every provider type except -1, which
     * getProviderId returns when there is no account.
     */
    public static void bindImageVisibility(
            ImageView imageView,
            ArrayList<String> participants,
            int providerType) {

        if (participants != null && !participants.isEmpty()) {
            imageView.setVisibility(View.INVISIBLE);
            return;
        }

        imageView.setVisibility(
                providerType != -1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Group rows get a hidden grey circle. Otherwise -1 is hidden grey, 0 visible green, 1 visible
     * grey and 2 visible red; any other value leaves the view as it was.
     */
    public static void bindCircleAvatar(CircleImageView circleImageView,
                                        ArrayList<String> participants, int providerType) {

        if (participants != null && !participants.isEmpty()) {
            circleImageView.setVisibility(View.INVISIBLE);
            circleImageView.setImageDrawable(new ColorDrawable(Color.parseColor("#999999")));
            return;
        }

        switch (providerType) {
            case -1:
                circleImageView.setVisibility(View.INVISIBLE);
                circleImageView.setImageDrawable(new ColorDrawable(Color.parseColor("#999999")));
                break;

            case 0:
                circleImageView.setVisibility(View.VISIBLE);
                circleImageView.setImageDrawable(new ColorDrawable(Color.parseColor("#00AA00")));
                break;

            case 1:
                circleImageView.setVisibility(View.VISIBLE);
                circleImageView.setImageDrawable(new ColorDrawable(Color.parseColor("#999999")));
                break;

            case 2:
                circleImageView.setVisibility(View.VISIBLE);
                circleImageView.setImageDrawable(new ColorDrawable(Color.parseColor("#AA0000")));
                break;

            default:
                break;
        }
    }

    /**
     * Visible only for a group with a null or empty participant list; any participants, or isGroup
     * false, hide it.
     */
    public static void bindGroupIconVisibility(ImageView imageView,
                                               ArrayList<String> participants, boolean isGroup) {

        imageView.setVisibility(
                isGroup && (participants == null || participants.isEmpty()) ?
                        View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Uses the same rule as bindGroupIconVisibility, applied to the circle avatar.
     */
    public static void bindCircleAvatarVisibility(
            CircleImageView circleImageView, ArrayList<String> participants, boolean isGroup) {

        circleImageView.setVisibility(
                isGroup && (participants == null || participants.isEmpty()) ?
                        View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Group rows show smsAni when it is non-empty, else a label built from the de-duplicated
     * participants; if every participant is filtered out, the list is empty and the label falls
     * back to the current user's name. Other rows show the contact's name, or the formatted remote
     * address when there is no contact.
     */
    public static void bindTitle(TextView textView, ArrayList<String> participants,
                                 Contact contact, String remoteAddress,
                                 String smsAni, String lastStatus) {
        if (participants != null && !participants.isEmpty()) {
            if (smsAni == null || smsAni.equals("")) {
                textView.setText(buildParticipantsLabel(removeDuplicates(participants)));
            } else {
                textView.setText(smsAni);
            }
        } else if (contact == null) {
            textView.setText(PhoneFormatter.format(remoteAddress));
        } else {
            textView.setText(contact.getDisplayName(textView.getContext()));
        }

        if (lastStatus != null && lastStatus.equals("unread")) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Only the exact status "unread" is bold; null or any other value explicitly sets normal.
     */
    public static void bindUnreadText(TextView textView,
                                      String message, String status) {
        textView.setText(message);
        if (status != null && status.equals("unread")) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * With no fragment or no context, the text is the fixed "Just now" instead of a relative time.
     */
    public static void bindTimestamp(TextView textView, String lastTimestamp) {
        Context context = ChatAndSMSFragment.getInstance() != null &&
                ChatAndSMSFragment.getInstance().getContext() != null ?
                ChatAndSMSFragment.getInstance().getContext() : null;

        textView.setText(context != null ?
                TimeAgoFormatter.formatTimeAgo(lastTimestamp, context) : "Just now");
    }

    /**
     * Incoming calls use the received arrow tinted blue, outgoing calls the made arrow tinted
     * green.
     */
    public static void bindCallDirectionIcon(ImageView imageView, boolean isOutgoing) {
        if (!isOutgoing) {
            imageView.setImageResource(R.drawable.ic_call_received_black_24dp);
            imageView.setColorFilter(Color.argb(255, 0, 0, 200));
        } else {
            imageView.setImageResource(R.drawable.ic_call_made_black_24dp);
            imageView.setColorFilter(Color.argb(255, 0, 200, 0));
        }
    }

    /**
     * The part of lastSender before '@' decides the path. Under 10 characters, the full lastSender
     * must equal user@domain, so "101@host" matches user 101 on host. Otherwise the full
     * lastSender must equal one of the session's SMS numbers, so "5551234567" needs an equal
     * number.
     */
    public boolean isSelfSession() {
        String senderUsername = lastSender.contains("@") ?
                lastSender.substring(0, lastSender.indexOf("@")) : lastSender;

        if (senderUsername.length() < 10) {
            String selfAddress = UserSession.getUserName() + "@" + UserSession.getDomain();
            return lastSender.equals(selfAddress);
        }

        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return false;
        }

        for (ContactNumber contactNumber : UserSession.instance.getSmsNumbers()) {
            if (contactNumber.getNumber().equals(lastSender)) {
                return true;
            }
        }
        return false;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    public void markRead() {
        this.lastStatus = "read";
    }

    /**
     * -1 means no account, and the bind methods treat it as hidden.
     */
    public int getProviderId() {
        return account != null ? account.getPresenceStatus() : -1;
    }

    public boolean isContactVisible(Context context) {
        return account != null && account.isStarred(context);
    }

    /**
     * Initials come from the account, else the contact, else "".
     */
    public String getSubtitle(Context context) {
        if (account != null) {
            return account.getInitials(context);
        }
        if (contact != null) {
            return contact.getInitials(context);
        }
        return "";
    }

    /**
     * Falls back from account to contact to the remote address without its domain, so
     * "5551234@host" shows as "5551234".
     */
    public String getDisplayName(Context context) {
        if (account != null) {
            return account.getDisplayName(context);
        }
        if (contact != null) {
            return contact.getDisplayName(context);
        }
        if (remoteAddress.contains("@")) {
            return remoteAddress.substring(0, remoteAddress.indexOf("@"));
        }
        return remoteAddress;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getStatus() {
        return lastStatus;
    }

    public String getLastTimestamp() {
        return lastTimestamp;
    }

    public String getMuted() {
        return muted;
    }

    public ArrayList<String> getParticipants() {
        return participants;
    }

    public Account getAccount() {
        return account;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Returns the same value as getSessionId.
     */
    public String getSessionKey() {
        return sessionId;
    }

    public String getSmsAni() {
        return smsAni;
    }

    /**
     * Tests smsAni, not sessionName; true in the same case in which bindTitle shows smsAni for a
     * group.
     */
    public boolean hasSessionName() {
        return smsAni != null && !smsAni.equals("");
    }
}
