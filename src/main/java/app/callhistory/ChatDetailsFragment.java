/*
 * Shows one conversation, either a chat or an SMS/MMS thread with one person or a group, and sends
 * text and media for it through the API on background executors while keeping its list in step
 * with the shared MessageRepository. onCreate reads the arguments into static session state
 * (sessionId, participants, contactNumber) and works out SMS mode. onCreateView builds the message
 * list, the media grid and the send controls. onResume restores from ChatViewModel or fetches
 * again, sets the toolbar, clears notifications and starts a one-minute timestamp refresh. Media
 * goes createMediaMessage, then encoding on mediaExecutor, then sendMedia and sendMmsRequest,
 * whose completion calls advanceMediaQueueAsync to send the next selected item.
 */
package app.callhistory;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChatAdapter;
import app.adapters.MediaGridAdapter;
import app.adapters.MediaPickerListener;
import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.ConfigLoader;
import app.auth.ContactUtility;
import app.auth.PhoneFormatter;
import app.auth.StatusHolder;
import app.auth.SecurePrefs;
import app.auth.StoragePermissions;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.MediaItem;
import app.calls.UserSession;
import app.call.Attachment;
import app.call.AttachmentStore;
import app.call.ChatMessage;
import app.call.Conversation;
import app.call.ErrorIconSpan;
import app.call.Finishable;
import app.call.Listener;
import app.call.MediaPickedListener;
import app.call.MessageRepository;
import app.call.Resettable;
import app.call.UriListener;
import app.json.JsonResponse;
import app.media.ImageCompressor;
import app.tabs.AddParticipantsFragment;
import app.tabs.ViewParticipantsFragment;
import app.user.LoginFragment;
import app.util.AppLog;
import app.util.TimeAgoFormatter;
import app.viewmodel.ChatViewModel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.lanralin.snapmobileandroid.utilities.uicomponents.RichContentEditText;
import com.yokonetworks.yokomobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.linphone.LinphoneActivity;

public class ChatDetailsFragment extends Fragment implements
        MediaPickerListener, Listener,
        Finishable, Resettable, UriListener,
        MediaPickedListener {

    private String destinationNumber;
    /**
     * Static, so markAsRead, refreshMessages and other classes can read it without an instance. An
     * empty string means the server has not created the session yet; sendRequest then fills it
     * from the response's session_id. It holds whatever the most recently created fragment set.
     */
    public static String sessionId;
    public String sessionName;
    /**
     * Formatted by formatParticipants. Null for a one-to-one conversation, and several methods
     * branch on that null. Static so updateParticipants can replace it from an incoming
     * participant-change message.
     */
    private static ArrayList<String> participants;
    private RichContentEditText chatBox;
    private MediaGridAdapter mediaAdapter;
    /**
     * Static so the scroll and lookup code can reach the list from background runnables. It points
     * at the list of the last view created.
     */
    private static RecyclerView messageList;
    private ChatAdapter messageAdapter;
    /**
     * Media picked in the grid, mapped to each item's adapter position. LinkedHashMap iteration
     * follows insertion order, so sendNextMedia always takes the earliest remaining entry first.
     */
    private LinkedHashMap<MediaItem, Integer> selectedMediaMap = new LinkedHashMap<>();
    private RecyclerView mediaRecycler;
    private ProgressBar progressBar;
    private Snackbar snackbar;
    private Conversation contact;
    public static ChatDetailsFragment instance;
    /**
     * Number of items in the adapter after the last load. fetchMoreMessages passes it as the
     * offset for the next, older page.
     */
    public static int messageOffset;
    /**
     * Vertical delta of the last onScrolled call. A negative value means the user is scrolling up,
     * which, together with a position near the top, triggers paging. onPause resets it to 0.
     */
    public static int scrollDy;
    /**
     * onResume fetches messages again whenever this is false.
     */
    public static boolean isForeground = false;
    /**
     * markAsRead posts nothing unless this is true. It is set at the end of onResume and cleared
     * in onPause, so read receipts are only sent while the screen is showing.
     */
    public static boolean isResumed = false;
    private MediaItem selectedMedia;
    /**
     * Toggle for the attach panel. Once permission is in place, checkImagePermission alternately
     * opens and closes the panel based on this flag.
     */
    private boolean permissionShown = false;
    /**
     * Set in onCreate from the "muted" argument and later kept in the ChatViewModel so it survives
     * a view rebuild.
     */
    public boolean muted = true;
    public boolean readOnly;
    /**
     * Chooses between the SMS and MMS limits and message types on one side and the chat ones on
     * the other. It is computed by isSmsChat in onCreate, again after a session is first created
     * in sendRequest, and forced true in onCreateView when the sender box is shown.
     */
    private boolean isSmsMode = false;
    public Contact contactInfo;
    private RelativeLayout smsTypeBox;
    private SharedPreferences prefs;
    private RelativeLayout attachLayout;
    private ImageView attachIcon;
    private TextView attachCountView;
    private String fromUid;
    /**
     * Absolute path of the file the camera writes to. createImageFile sets it before the capture
     * intent starts, and sendCapturedImage reads it once the result arrives.
     */
    private String photoPath;
    /**
     * FileProvider URI for photoPath. It is given to the camera as EXTRA_OUTPUT and later used as
     * the message's media URI.
     */
    private Uri photoUri;
    private AlertDialog permissionDialog;
    private View mmsPicBox;
    public boolean isGroup;
    /**
     * One-based count of the item now being sent from the current selection.
     * advanceMediaQueueAsync increments it and sendNextMedia resets it to 1 once it reaches
     * selectedTotal.
     */
    private int selectedIndex = 1;
    /**
     * Size of the selection when it last changed. sendNextMedia compares selectedIndex against it
     * to detect the final item.
     */
    private int selectedTotal = 0;
    /**
     * Own number sent as from_num by sendSmsMessage. It is copied from smsNumber on every send.
     */
    private String lastSmsNumber;
    /**
     * The user's own number currently chosen as the SMS/MMS sender. getDefaultSmsNumber sets it
     * and the number picker changes it.
     */
    private String smsNumber;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private ChatViewModel viewModel;
    /**
     * Media messages created locally for upload. onUri looks one up by URI so a failed upload can
     * be resent or deleted; the list is static, so it outlives a single fragment instance.
     */
    private static final ArrayList<ChatMessage> pendingMessages = new ArrayList<ChatMessage>();
    /**
     * Value of the "smsani" argument. formatParticipants puts it in place of the participant entry
     * that contains the user's own name.
     */
    private static String smsAnimation;
    /**
     * The icon span, strings and colour on this and the next three lines are cached in onCreate.
     * onMediaSendFailed and onMediaSendSuccess can then decorate rows without a Context.
     */
    private static ErrorIconSpan errorIconDrawable;
    private static String failedSendText;
    private static String justNowText;
    private static int redColor;
    private BottomSheetDialog mediaSheet;
    /**
     * Output file for compressed video. sendVideo creates it and the FFmpeg callback reads it
     * back.
     */
    private File tempVideoFile;
    private static String contactNumber;

    /**
     * Size limits in bytes. An empty maxSmsSize falls back to 2000000. The static initializer runs
     * only once, when the class loads, so onCreate assigns both limits again from the current
     * session.
     */
    private static int smsSizeLimit = !UserSession.instance.maxSmsSize.equals("") ? Integer.parseInt(UserSession.instance.maxSmsSize) : 2000000;
    /**
     * A zero maxMmsSize means no limit was configured, so 20000000 bytes is used instead.
     */
    private static int mmsSizeLimit = UserSession.instance.maxMmsSize == 0 ? 20000000 : (int) UserSession.instance.maxMmsSize;
    /**
     * Last base64 payload handed to sendMedia. handleMediaUri's video branch skips a payload equal
     * to it, and advanceMediaQueueAsync clears it after each upload.
     */
    private static String pendingImageData = "";
    static boolean firstLoad = true;

    /**
     * Cancels every system notification id stored for the current session in the persisted
     * notification map. It then stores null for that session, both on disk and in the messaging
     * service's in-memory map, so later messages start a fresh list.
     */
    private void clearNotifications() {
        if (sessionId != null && getContext() != null) {
            Map<String, ArrayList<Integer>> saved = ConfigLoader.loadNotificationMap(getContext());
            if (saved != null) {
                AppLog.debug("Serialized notification map", saved.toString());
                ArrayList<Integer> chatMessageIds = saved.get(sessionId);
                if (chatMessageIds != null && !chatMessageIds.isEmpty()) {
                    AppLog.debug("Message IDs for chat", chatMessageIds.toString());
                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    for (int id : chatMessageIds) {
                        notificationManager.cancel(id);
                    }
                }
                // The entry is reset even when it held no ids, so the map no longer reports
                // pending notifications for this chat.
                saved.put(sessionId, null);
                ConfigLoader.saveNotificationMap(getContext(), saved);
            }
            MyFirebaseMessagingService.activeNotifications.put(sessionId, null);
        }
    }

    /**
     * True for chat, sms, chat-media and mms messages whose sender contains the user's name.
     * handleIncomingMessage drops these because the fragment already added its own sends to the
     * list when they were made.
     */
    private static boolean isUserChatMessage(ChatMessage message) {
        return (message.getType().equals("chat") && message.getSender().contains(UserSession.getUserName())) || (message.getType().equals("sms") && message.getSender().contains(UserSession.getUserName())) || (message.getType().equals("chat-media") && message.getSender().contains(UserSession.getUserName())) || (message.getType().equals("mms") && message.getSender().contains(UserSession.getUserName()));
    }

    /**
     * Decides whether tapping the sender box should open the number picker. With no participants
     * and more than one own number, the answer is yes. Otherwise it is yes only if some own number
     * other than smsNumber is group-MMS capable. For example, one own number that equals smsNumber
     * gives false.
     */
    private boolean hasMultipleSmsNumbers() {
        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return false;
        } else if (participants == null && UserSession.instance.getSmsNumbers().size() > 1) {
            return true;
        } else {
            for (ContactNumber contactNumber : UserSession.instance.getSmsNumbers()) {
                if (!contactNumber.getNumber().equals(smsNumber) && contactNumber.isGroupMmsCapable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the next, older page when the user scrolls near the top. MessageRepository.hasMore is
     * false once a fetch returned fewer than the limit, and that stops further calls. The spinner
     * shown here is hidden again by onMessageRemoved or onPause.
     */
    private void fetchMoreMessages() {
        if (!MessageRepository.hasMore) {
            AppLog.debug("fetchMoreMessages", "Last fetch was below limit -- should not attempt another API call, aborting: Last fetch: " + MessageRepository.lastFetchCount + ", Limit: " + MessageRepository.fetchLimit);
            return;
        }
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        AppLog.debug("ChatAndSMSDetailsFrag", "fetchMoreMessages, Offset: " + messageOffset);
        // An empty session id means the server has no session to page through yet.
        if (!"".equals(sessionId)) {
            MessageRepository.getInstance().fetchMessages(sessionId, messageOffset, true);
            markAsRead();
        }
    }

    /**
     * Explains a denied permission. The positive button opens this app's details page in system
     * settings, since a denied runtime request cannot simply be repeated.
     */
    private void showPermissionDialog(String title, String message) {
        if (getContext() == null) {
            return;
        }

        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setPositiveButton(getString(R.string.title_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The "package" scheme URI tells the settings screen which app's details to open.
                i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(i);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setCancelable(true).show();
    }

    /**
     * Linear search of the stored attachments by URI. Returns null when no upload for that URI is
     * stored.
     */
    private static Attachment findPendingUpload(Uri uri) {
        for (Attachment p : AttachmentStore.getInstance().getAttachments()) {
            if (p.getUri().equals(uri)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Routes the message through the hosting activity. The cast and call sit in a try so a
     * detached fragment or a different host only prints a stack trace.
     */
    private void showError(String error) {
        try {
            ((LinphoneActivity) getActivity()).showMessage(error, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of pendingMessages by media URI; returns null when none matches.
     */
    private static ChatMessage findMessageByUri(Uri uri) {
        for (ChatMessage message : pendingMessages) {
            if (message.getMediaUri().equals(uri)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Offers the user's own numbers as senders. In a group only group-MMS-capable numbers are
     * listed, and when none qualify no dialog is shown.
     */
    private void showSmsNumberPicker(View view) {
        TextView sendViaText = (TextView) view.findViewById(R.id.send_sms_via);
        ArrayAdapter<String> smsSenders = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
        for (int i = 0; i < UserSession.instance.getSmsNumbers().size(); i++) {
            // Only add numbers to the adapter that have the SMS/MMS capability when viewing a group chat
            if (participants == null) {
                smsSenders.add(UserSession.instance.getSmsNumbers().get(i).getNumber());
            } else if (UserSession.instance.getSmsNumbers().get(i).isGroupMmsCapable()) {
                smsSenders.add(UserSession.instance.getSmsNumbers().get(i).getNumber());
            }
        }

        View layout = getActivity().getLayoutInflater().inflate(R.layout.list_unstyled, null);
        ListView listv = (ListView) layout.findViewById(R.id.listView1);
        listv.setAdapter(smsSenders);
        // The check comes after the adapter is filled, so an empty filtered list ends here without
        // building a dialog.
        if (smsSenders.getCount() == 0) {
            return;
        }
        String title = getString(R.string.sending_sms_using).trim();
        AlertDialog.Builder m = new AlertDialog.Builder(getActivity());
        m.setTitle(title);
        m.setCancelable(true);
        m.setView(layout);
        AlertDialog dialog = m.create();

        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The clicked index refers to the filtered adapter. The number is matched back to
                // its index in the full list, so the saved preference and the ContactNumber lookup
                // use full-list positions. If no match is found, the adapter position is used as
                // is.
                for (int i = 0; i < UserSession.instance.getSmsNumbers().size(); i++) if (UserSession.instance.getSmsNumbers().get(i).getNumber().equals(smsSenders.getItem(index))) { index = i; break; }
                ContactNumber contactNumber = UserSession.instance.getSmsNumbers().get(index);
                smsNumber = contactNumber.getNumber();
                // getDefaultSmsNumber and computeChatHash read this saved index, so the choice
                // persists across screens.
                prefs.edit().putInt("Saved SMS Number", index).apply();
                String sendViaString = getString(R.string.sending_sms_using) + " " + PhoneFormatter.formatNumber(smsNumber);
                sendViaText.setText(sendViaString);
                dialog.cancel();

                // If the selected number doesn't support MMS, the attach option (paperclip) is hidden
                if (contactNumber.isMMSCapable() && UserSession.instance.mmsEnabled && (UserSession.isApiVersionFortyOnePlus())) {
                    attachIcon.setVisibility(View.VISIBLE);
                    attachLayout.setVisibility(View.VISIBLE);
                } else {
                    Log.d("", "onItemClick: Hiding paperclip icon since User.user.mmsEnabled is " + UserSession.instance.mmsEnabled + " or because User.ApiVersionFortyOnePlus() is " + UserSession.isApiVersionFortyOnePlus() + " If any of those is false then we hide the paperclip icon");
                    attachIcon.setVisibility(View.GONE);
                    attachLayout.setVisibility(View.GONE);
                    setAttachPanelVisible(false);
                }

                // Tells the activity which sender and participant contacts now apply. The chat
                // hash is recomputed because it includes the chosen own number in one-to-one
                // threads.
                if (((LinphoneActivity) getActivity()) != null) {
                    ((LinphoneActivity) getActivity()).updateSmsConversation(ChatDetailsFragment.contactNumber, getContactsForNumbers(participants),
                            computeChatHash(participants));
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns the first own SMS number whose text contains any participant. Participants are tried
     * in list order, and each is checked against every own number. Returns null when the user has
     * no SMS numbers or nothing matches.
     */
    private ContactNumber findAppropriateNumber() {
        if (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
            for (String s : participants) {
                for (ContactNumber c : UserSession.instance.getSmsNumbers()) {
                    if (c.getNumber().contains(s)) {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs refreshTimestamps at once and then every 60000 ms by reposting itself. onPause removes
     * the callback, and each onResume creates a new handler and runnable.
     */
    private void startRefreshTimer() {
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshTimestamps();
                refreshHandler.postDelayed(refreshRunnable, 60000);
            }
        };
        refreshHandler.post(refreshRunnable);
    }

    /**
     * Scans from the newest row to the oldest and returns the on-screen sent-picture holder (view
     * type 2) showing this URI. Rows that are off screen have no holder, so they are not found. On
     * a match it also clears the adapter's media-sent flag for that position.
     */
    private ChatAdapter.SentPictureViewHolder findMediaViewHolder(Uri uri) {
        if (messageAdapter != null && uri != null) {
            for (int i = messageAdapter.getItemCount() - 1; i >= 0; i--) {
                RecyclerView.ViewHolder viewHolder = messageList.findViewHolderForAdapterPosition(i);
                if (viewHolder != null && viewHolder.getItemViewType() == 2) {
                    ChatAdapter.SentPictureViewHolder pictureHolder = (ChatAdapter.SentPictureViewHolder) viewHolder;
                    if (pictureHolder.mediaUri != null && pictureHolder.mediaUri.equals(uri)) {
                        messageAdapter.clearMediaSent(i);
                        return pictureHolder;
                    }
                }
            }
        }
        return null;
    }

    private String formatContactNumber(String origNumber) {
        if (origNumber == null) {
            return "";
        }
        String number = origNumber;

        AppLog.debug("ChatAndSMSDetailsFrag formatContactNumber orig number", number);
        // Check if this is chat message with sender and domain
        // or SMS with only un-formatted phone number

        int minLength = 1 + UserSession.getDomain().length();

        minLength += 9; // for 1 + at least 8 other digits

        // Shorter values, and long values without "@", are returned as received.
        if (number.length() >= minLength) {
            if (number.contains("@")) {
                number = number.substring(0, number.indexOf("@"));
                AppLog.debug("ChatAndSMSDetailsFrag formatContactNumber", number);
            } else {
                AppLog.debug("ChatAndSMSDetailsFrag formatContactNumber", origNumber);
                return origNumber;
            }
        } else {
            AppLog.debug("ChatAndSMSDetailsFrag formatContactNumber", origNumber);
            return origNumber;
        }
        // Return extension

        return number;
    }

    /**
     * Posts the create request on apiExecutor, since the post is synchronous. When the chat had no
     * session yet, the session_id from the response becomes the static sessionId and messages are
     * fetched. If parsing fails, sessionId stays empty and refreshMessages does nothing.
     */
    private void sendRequest(final String body) {
        LinphoneActivity.apiExecutor.submit(new Runnable() {
            @Override
            public void run() {
                JsonResponse jsonResponse = null;
                try {
                    // Use synchronous posting, we are already in a non-blocking thread
                    String response = ApiManager.postRequestDefault(UserSession.instance.getApiUrl(), body, new StatusHolder(-1), AuthTokenManager.getUserAgent(getContext()));

                    jsonResponse = new JsonResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set the session ID if this is the first time the chat has been sent to the server for creation
                if ("".equals(sessionId)) {
                    if (jsonResponse != null) {
                        try {
                            String newSessionId = jsonResponse.getString("session_id");
                            if (!newSessionId.equals(sessionId)) {
                                AppLog.debug("ChatAndSMSDetailsFragment", "Session ID changed from " + sessionId + "" + newSessionId + " after sending chat");
                                // SMS mode is decided again because isSmsChat can now find the
                                // Conversation by its new session id.
                                isSmsMode = isSmsChat();
                            }
                            sessionId = newSessionId;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    refreshMessages(false);
                }

                AppLog.debug("ChatAndSMSDetailsFrag", "ChatAndSMSDetailsFrag");
            }
        });
    }

    private static ArrayList<String> formatParticipants(ArrayList<String> orig, String provider) {
        if (orig == null || orig.isEmpty()) {
            return null;
        } else {
            AppLog.debug("OnChatClicked", orig.toString());
        }
        ArrayList<String> ret = new ArrayList<>();
        if (provider == null) {
            for (int i = 0; i < orig.size(); i++) {
                String formattedPart = orig.get(i).replaceAll("\"", "");
                ret.add(formattedPart);
            }
        } else {
            for (int i = 0; i < orig.size(); i++) {
                String formattedPart = orig.get(i).replaceAll("\"", "");
                if (formattedPart.contains(UserSession.getUserName())) {
                    ret.add(provider);
                } else if (formattedPart.contains("@")) {
                    ret.add(formattedPart.substring(0, formattedPart.indexOf("@")));
                } else {
                    ret.add(formattedPart);
                }
            }
        }
        // ArrayList.remove(Object) drops only the first empty entry; further empty entries stay.
        if (ret.contains("")) {
            ret.remove("");
        }

        AppLog.debug("FormatParticipants", ret.toString());
        return ret;
    }

    /**
     * Sends the new session name URL-encoded, asking the server to post an update message to the
     * group. The response is only logged, and failures only print a stack trace.
     */
    private void renameGroup(final String newName) {
        LinphoneActivity.apiExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = "" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&session_id=" + sessionId + "&session_name=" + URLEncoder.encode(newName, "utf-8") + "&send_update_message=yes";

                    String setNameResponse = ApiManager.postRequestDefault(UserSession.instance.getApiUrl(), body, new StatusHolder(-1), AuthTokenManager.getUserAgent(getContext()));
                    if (setNameResponse != null) {
                        AppLog.debug("Set name response", setNameResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts from the saved index, falling back to the first number when the index is out of
     * range. If participants exist and do not include that number, the first own number that is a
     * participant is preferred instead; in groups it must also be group-MMS and MMS capable. Null
     * when the user has no SMS numbers.
     */
    private ContactNumber getDefaultSmsNumber() {
        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return null;
        }

        int savedIndex = SecurePrefs.getIntSafe(prefs, "Saved SMS Number", 0);

        ContactNumber defaultNumber = (savedIndex >= 0 && savedIndex < UserSession.instance.getSmsNumbers().size())
                ? UserSession.instance.getSmsNumbers().get(savedIndex) : UserSession.instance.getSmsNumbers().get(0);

        if (participants != null && !participants.contains(defaultNumber.getNumber())) {
            for (ContactNumber number : UserSession.instance.getSmsNumbers()) {
                boolean smsCapable = !isGroup || (number.isGroupMmsCapable() && (UserSession.instance.isMmsCapable(number)));
                if (participants.contains(number.getNumber()) && smsCapable) {
                    defaultNumber = number;
                    break;
                }
            }
        }

        return defaultNumber;
    }

    /**
     * Decodes the photo, fits it inside 1224x1632 while keeping its aspect ratio, then rotates it
     * per EXIF orientation. Example: a 3000x4000 portrait has a ratio below 0.75, so it scales by
     * 1632/4000 = 0.408 to 1224x1632. Images already within bounds keep their size.
     */
    private Bitmap scaleBitmapFromFile(String filePath) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = false;
        Bitmap d = BitmapFactory.decodeFile(filePath, o);

        int actualHeight = d.getHeight();
        int actualWidth = d.getWidth();
        float imgRatio = actualWidth / actualHeight;
        float maxRatio = 0.75f;

        // width and height values are set maintaining the aspect ratio of the image
        int outputWidth;
        int outputHeight;
        float maxHeight = 1632.0f;
        float maxWidth = 1224.0f;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // portrait comes from shrinking width
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                outputWidth = (int) (imgRatio * actualWidth);
                outputHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                outputWidth = (int) maxWidth;
                outputHeight = (int) (imgRatio * actualHeight);
            } else {
                outputWidth = (int) maxWidth;
                outputHeight = (int) maxHeight;
            }
        } else {
            outputWidth = actualWidth;
            outputHeight = actualHeight;
        }
        o.inJustDecodeBounds = false;
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inTempStorage = new byte[16 * 1024];
        // If the second decode runs out of memory, the first decoded bitmap is drawn instead.
        Bitmap sampledSrcBitmap = d;

        try {
            sampledSrcBitmap = BitmapFactory.decodeFile(filePath, o);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        //create a bitmap of a suitable size
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        //Setting the scale factor and its pivot point
        float scaleX = outputWidth / (float) o.outWidth;
        float scaleY = outputHeight / (float) o.outHeight;
        float pivotX = outputWidth / 2.0f;
        float pivotY = outputHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The source is centred on the pivot, and the matrix then scales it about that centre to
        // fill the output bitmap.
        canvas.drawBitmap(sampledSrcBitmap, pivotX - sampledSrcBitmap.getWidth() / 2, pivotY - sampledSrcBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientation values 6, 3 and 8 mean the picture must be turned 90, 180 and 270
            // degrees. Any other value leaves the matrix as identity. If the EXIF read fails, the
            // unrotated bitmap is returned.
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaledBitmap;
    }

    /**
     * Resolves participant numbers to saved contacts. Unknown numbers are skipped, so the result
     * can be shorter than the input. Null input gives null.
     */
    private ArrayList<Contact> getContactsForNumbers(ArrayList<String> participants) {
        if (participants == null) {
            return null;
        }

        ArrayList<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++) {
            Contact c = ContactUtility.findContact(participants.get(i));
            if (c != null) {
                contacts.add(c);
            }
        }
        return contacts;
    }

    /**
     * Looks up the saved contact for the one-to-one number, stripped of any domain, and stores it
     * in contactInfo for the toolbar title. An empty number leaves contactInfo unchanged.
     */
    private void updateChatContact() {
        String modifiedContactNumber = formatContactNumber(contactNumber);

        AppLog.debug("ChatAndSMSDetailsFrag", "updateChatContact: Number received " + modifiedContactNumber + ", original number: " + contactNumber);

        if (modifiedContactNumber.length() == 0) {
            return;
        }

        if (modifiedContactNumber.contains("@")) {
            modifiedContactNumber = modifiedContactNumber.substring(0, modifiedContactNumber.indexOf("@"));
        }

        contactInfo = ContactUtility.findContact(modifiedContactNumber);
    }

    private String getExtensionsString() {
        if (participants == null || participants.isEmpty()) {
            return "";
        }

        ArrayList<String> nonUserParts = new ArrayList<>();
        String extensions = "";

        for (int i = 0; i < participants.size(); i++) {
            if (isSmsMode && !isOwnNumber(participants.get(i))) {
                String s = participants.get(i);
                if (s.length() == 10) {
                    s = "" + s;
                }
                nonUserParts.add(s);
            } else if (!participants.get(i).contains(UserSession.getUserName()) && !isOwnNumber(participants.get(i))) {
                nonUserParts.add(participants.get(i));
            }
        }

        for (int i = 0; i < nonUserParts.size(); i++) {
            String formattedPart = nonUserParts.get(i).replaceAll(",", "");
            if (formattedPart.equals("")) {
                continue;
            }

            if (formattedPart.contains("@")) {
                formattedPart = formattedPart.substring(0, formattedPart.indexOf("@"));
            }

            extensions += formattedPart; //Get username
            // A separator follows every entry but the last. A skipped empty entry can leave a
            // doubled or trailing comma, which the lines below and trimCommas remove.
            if (i <= nonUserParts.size() - 2) {
                extensions += ",";
            }
        }
        if (!extensions.isEmpty() && extensions.charAt(extensions.length() - 1) == ',') {
            extensions = extensions.substring(0, extensions.length() - 1);
        }

        AppLog.debug("Get Extensions", extensions);
        return trimCommas(extensions);
    }

    /**
     * Converts the byte limit for the current mode to whole megabytes for the FFmpeg arguments.
     * Integer division truncates, so 2000000 gives "2" and 20000000 gives "20".
     */
    private String getVideoMaxSize() {
        String size = isSmsMode ? (smsSizeLimit / 1000000) + "" : (mmsSizeLimit / 1000000) + "";
        AppLog.debug("Video compression", "Max size: " + size);
        return size;
    }

    /** All bytes of a stream; a content stream's available() may count only what is buffered. */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads 8192-byte chunks until read returns -1, so the whole content is collected however
        // the stream buffers.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private String encodeGif(Uri path) {
        return encodeGifFromUri(path);
    }

    /**
     * Static so it can replace the shared participant list directly from an incoming
     * participant-change message.
     */
    private static void updateParticipants(ChatMessage message) {
        participants = formatParticipants(message.getParticipants(), smsAnimation);
    }

    /**
     * Sends the raw bytes when they already fit the limit. Otherwise it decodes the image,
     * measures it as a quality-100 JPEG, and runs ImageCompressor on thumbPath (or the URI path)
     * if still too large. The final JPEG is checked once more. Too large shows an error and
     * returns "", while any exception returns null.
     */
    private String encodeImage(Uri uri, String thumbPath) {
        try {
            InputStream iStream = getContext().getContentResolver().openInputStream(uri);
            byte[] byteArray = readFully(iStream);
            int uncompressed = byteArray.length;

            AppLog.debug("ChatAndSMSDetailsFrag", "Original image size: " + uncompressed);

            if ((isSmsMode && uncompressed <= smsSizeLimit) || (!isSmsMode && uncompressed <= mmsSizeLimit)) {
                AppLog.debug("ChatAndSMSDetailsFrag", "File size is below limit as is: " + uncompressed + " bytes");
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            }

            // The original file is above the limit
            Bitmap bmp = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            // getBitmapSize returns -1 if encoding fails, and -1 never exceeds a limit, so that
            // case skips the extra compression step.
            long size = getBitmapSize(bmp);
            // Check size of bitmap to see if standard compression got it below the limit
            // before doing more compression
            if ((isSmsMode && size > smsSizeLimit) || (!isSmsMode && size > mmsSizeLimit)) {
                AppLog.debug("ChatAndSMSDetailsFrag", "Image size is still too big after normal Android compression: " + size + " bytes");
                // Normal Android compression was not successful -- now compress with SiliCompression before trying to send
                if (thumbPath == null) {
                    bmp = ImageCompressor.getInstance(getContext()).compress(uri.getPath());
                } else {
                    bmp = ImageCompressor.getInstance(getContext()).compress(thumbPath);
                }
            }

            // Now encode the image
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageBytes = stream.toByteArray();
            AppLog.debug("ChatAndSMSDetailsFrag", "Final compressed image length: " + imageBytes.length + " bytes");

            if ((isSmsMode && imageBytes.length > smsSizeLimit) || (!isSmsMode && imageBytes.length > mmsSizeLimit)) {
                AppLog.debug("ChatAndSMSDetailsFrag", "Image cannot be sent -- is still too large after compression");
                showError(getString(R.string.image_too_large));
                return "";
            }

            // Create base 64 encoded bytes array
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);

        } catch (Exception e) {
            AppLog.debug("Image compression error", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites the relative-time status text of every visible row. Rows whose media is still
     * selected or pending upload are skipped, so their progress or error state is not overwritten.
     * The timer in startRefreshTimer calls this once a minute.
     */
    private void refreshTimestamps() {
        if (messageAdapter != null) {
            for (int i = messageAdapter.getItemCount() - 1; i >= 0; i--) {
                RecyclerView.ViewHolder viewHolder = messageList.findViewHolderForAdapterPosition(i);
                ChatMessage message = messageAdapter.getMessage(i);
                if (viewHolder == null || message == null || AttachmentStore.getInstance().isSelected(message.getMediaUri())
                        || AttachmentStore.getInstance().isPending(message.getMediaUri())) {
                    continue;
                }

                // The view types follow the holder casts: 0 sent text, 1 received text, 2 sent
                // picture, 3 received picture. Type 4 and any other type are left as they are.
                switch (viewHolder.getItemViewType()) {
                    case 0:
                        ChatAdapter.SentTextViewHolder sentTextHolder = (ChatAdapter.SentTextViewHolder) viewHolder;
                        TextView sendTextStatus = (TextView) sentTextHolder.itemView.findViewById(R.id.text_message_time);
                        sendTextStatus.setText(buildMessageStatus(message, false));
                        break;
                    case 1:
                        ChatAdapter.ReceivedTextViewHolder recTextHolder = (ChatAdapter.ReceivedTextViewHolder) viewHolder;
                        TextView recTextStatus = (TextView) recTextHolder.itemView.findViewById(R.id.text_message_time);
                        recTextStatus.setText(buildMessageStatus(message, true));
                        break;
                    case 2:
                        ChatAdapter.SentPictureViewHolder sentPictureHolder = (ChatAdapter.SentPictureViewHolder) viewHolder;
                        TextView sendPictureStatus = (TextView) sentPictureHolder.itemView.findViewById(R.id.send_picture_status);

                        // Red marks a stored failed upload for this URI, matching the failure text
                        // that buildMessageStatus returns for it.
                        if (AttachmentStore.getInstance().hasAttachmentWithUri(message.getMediaUri())) {
                            sendPictureStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                        } else {
                            sendPictureStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_color));
                        }
                        sendPictureStatus.setText(buildMessageStatus(message, false));
                        break;
                    case 3:
                        ChatAdapter.ReceivedPictureViewHolder recPictureHolder = (ChatAdapter.ReceivedPictureViewHolder) viewHolder;
                        TextView recPictureStatus = (TextView) recPictureHolder.itemView.findViewById(R.id.send_picture_status);
                        recPictureStatus.setText(buildMessageStatus(message, true));
                        break;
                    case 4:
                    default:
                }
            }
        }
    }

    /**
     * Size in bytes of the bitmap encoded as a quality-100 JPEG, or -1 if encoding throws.
     */
    private long getBitmapSize(Bitmap bmp) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return byteArray.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Builds a title such as "Ann, Bob and Cy" from the participants, after removing the user's
     * own address and own SMS numbers. Each name is the saved contact's first name. If none is
     * found, the number minus its first character is tried, and otherwise the formatted number is
     * used. A null list gives a fixed fallback title.
     */
    private String getParticipantNames(ArrayList<String> participantList) {
        if (participantList == null) {
            return "Talkbox";
        }

        String names = "";
        ArrayList<String> updatedParticipants = filterOwnNumbers(participantList);

        AppLog.debug("getParticipantNames", updatedParticipants.toString());

        for (int i = 0; i < updatedParticipants.size(); i++) {
            String userNumber = updatedParticipants.get(i);
            int listSize = updatedParticipants.size();
            // The second-to-last name is followed by the localised "and". The last name gets no
            // separator, and all earlier ones get ", ".
            if (listSize - 2 == i) {
                userNumber = userNumber.contains("@") ? userNumber.substring(0, userNumber.indexOf("@")) : userNumber;
                names += ContactUtility.findContact(userNumber) != null ? ContactUtility.findContact(userNumber).getFirstName() + " " + getResources().getString(R.string.and_text) + " " : userNumber.length() > 0 && ContactUtility.findContact(userNumber.substring(1)) != null ? ContactUtility.findContact(userNumber.substring(1)).getFirstName() + " " + getResources().getString(R.string.and_text) + " " : PhoneFormatter.formatNumber(userNumber) + " " + getResources().getString(R.string.and_text) + " ";
            } else if (listSize - 1 == i) {
                userNumber = userNumber.contains("@") ? userNumber.substring(0, userNumber.indexOf("@")) : userNumber;
                names += ContactUtility.findContact(userNumber) != null ? ContactUtility.findContact(userNumber).getFirstName() : userNumber.length() > 0 && ContactUtility.findContact(userNumber.substring(1)) != null ? ContactUtility.findContact(userNumber.substring(1)).getFirstName() : PhoneFormatter.formatNumber(userNumber);
            } else {
                userNumber = userNumber.contains("@") ? userNumber.substring(0, userNumber.indexOf("@")) : userNumber;
                names += ContactUtility.findContact(userNumber) != null ? ContactUtility.findContact(userNumber).getFirstName() + ", " : userNumber.length() > 0 && ContactUtility.findContact(userNumber.substring(1)) != null ? ContactUtility.findContact(userNumber.substring(1)).getFirstName() + ", " : PhoneFormatter.formatNumber(userNumber) + ", ";
            }
        }
        return names;
    }

    /**
     * Returns a copy of the participants without the last entry containing the user name. If no
     * entry matches, remove("") removes nothing unless an empty entry is present. The dialogs use
     * the result as the list of other members.
     */
    private ArrayList<String> getOtherParticipants() {
        // Get all participants other than the user
        AppLog.debug("All participants", participants.toString());

        ArrayList<String> newUsers = new ArrayList<>(participants);
        String userRemovedString = "";
        for (String s : newUsers) {
            if (s.contains(UserSession.getUserName())) {
                userRemovedString = s;
            }
        }
        newUsers.remove(userRemovedString);
        return newUsers;
    }

    /**
     * Lists every participant except the user as "entry@domain", comma-separated. An empty result
     * means nobody else is left, and startLeaveGroupDialog then deletes the session instead of
     * leaving it.
     */
    private String getParticipantsMinusUser() {
        String all = "";
        AppLog.debug("getParticipantsMinusUser", "" + participants.toString());

        if (participants == null || participants.isEmpty()) {
            return all;
        }

        ArrayList<String> partsCopy = new ArrayList<>(participants);
        int userIndex = -1;
        for (int i = 0; i < partsCopy.size(); i++) {
            if (partsCopy.get(i).contains(UserSession.getUserName())) {
                userIndex = i;
            }
        }

        if (userIndex != -1) {
            partsCopy.remove(userIndex);
        }

        for (int g = 0; g < partsCopy.size(); g++) {
            // Add "@" and domain
            all += partsCopy.get(g) + "@" + UserSession.getDomain();
            // The comma is added after all but the final entry, so the list has no trailing
            // separator.
            if (g <= partsCopy.size() - 2) {
                all += ",";
            }
        }

        return all;
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's path, or "" when
     * the query returns no row.
     */
    private String getFilePathFromUri(Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContext().getContentResolver().query(uri, filePathColumn, null, null, null);
        String imagePath;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            AppLog.debug("Successful file query", cursor.getString(columnIndex));
            imagePath = cursor.getString(columnIndex);
        } else {
            imagePath = "";
        }
        cursor.close();
        return imagePath;
    }

    /**
     * Handles images whose extension isn't in isImageExtension. They are always re-encoded as a
     * quality-100 JPEG, and ImageCompressor runs only if that JPEG exceeds the limit. Too large
     * after compression, or any exception, gives "".
     */
    private String encodeImageFromUri(Uri path, String thumbPath) {
        try {
            Bitmap bmp = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageBytes = stream.toByteArray();

            AppLog.debug("ChatAndSMSDetailsFrag", "Original image size: " + imageBytes.length);

            if ((isSmsMode && imageBytes.length > smsSizeLimit) || (!isSmsMode && imageBytes.length > mmsSizeLimit)) {
                AppLog.debug("ChatAndSMSDetailsFrag", "Image too large as is, must compress");
                // Image needs to be compressed
                if (thumbPath == null) {
                    bmp = ImageCompressor.getInstance(getContext()).compress(path.getPath());
                } else {
                    bmp = ImageCompressor.getInstance(getContext()).compress(thumbPath);
                }

                stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imageBytes = stream.toByteArray();

                AppLog.debug("ChatAndSMSDetailsFrag", "New size after compression: " + imageBytes.length);

                if ((isSmsMode && imageBytes.length > smsSizeLimit) || (!isSmsMode && imageBytes.length > mmsSizeLimit)) {
                    AppLog.debug("ChatAndSMSDetailsFrag", "Image is still too large to be sent");
                    showError(getString(R.string.image_too_large));
                    return "";
                }
                AppLog.debug("ChatAndSMSDetailsFrag", "Sending image after compression");
                // Image has been compressed, can be sent
                return Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } else {
                AppLog.debug("ChatAndSMSDetailsFrag", "Sending image uncompressed");
                return Base64.encodeToString(imageBytes, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Derives an order-independent id for the thread. Entries are collected, sorted
     * lexicographically, concatenated, stripped of commas and hashed with ApiManager.hashString.
     * Ten-digit numbers get a leading "1". Example: ["5551234567", "P"] becomes ["15551234567",
     * "P"], giving the hash of "15551234567P".
     */
    private String computeChatHash(ArrayList<String> participants) {
        // Compute a hash identifying the chat from its participants
        ArrayList<String> formattedParts = new ArrayList<>();
        // A one-to-one thread is identified by the contact number, the chosen own SMS number
        // (saved index, clamped to 0), the user's full address and the domain.
        if (participants == null || participants.isEmpty()) {
            ContactNumber threadContactNumber = null;
            if (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
                int logThreadNumber = SecurePrefs.getIntSafe(prefs, "Saved SMS Number", 0);
                if (logThreadNumber < 0 || logThreadNumber >= UserSession.instance.getSmsNumbers().size()) {
                    logThreadNumber = 0;
                }
                threadContactNumber = UserSession.instance.getSmsNumbers().get(logThreadNumber);
            }
            // If a single chat with SMS
            // Check if UID needs to be formatted
            String c = contactNumber.length() == 10 ? "1" + contactNumber : contactNumber;
            formattedParts.add(c);
            if (threadContactNumber != null) {
                formattedParts.add(threadContactNumber.getNumber());
            }
            formattedParts.add(UserSession.getUserName() + "@" + UserSession.getDomain());
            formattedParts.add(UserSession.getDomain());
        } else {
            for (String part : participants) {
                // Null entries are skipped rather than hashed.
                if (part != null && part.length() == 10) {
                    part = "1" + part;
                } else if (part == null) {
                    continue;
                }
                formattedParts.add(part);
            }
        }

        // Sort participants
        formattedParts.sort(new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareTo(object2);
            }
        });

        String parts = "";
        for (String formattedPart : formattedParts) {
            parts += formattedPart;
        }

        // Remove comma if present here
        parts = parts.replaceAll(",", "");

        AppLog.debug("New chat hash", "Before: " + parts + ", Hash: " + ApiManager.hashString(parts));
        return ApiManager.hashString(parts);
    }

    /**
     * In a group, received messages show the sender's display name before the relative time. Other
     * messages show the relative time, or the failed-to-send text when a failed upload with the
     * message's URI is stored.
     */
    private Spanned buildMessageStatus(ChatMessage message, boolean received) {
        if (isGroup && received) {
            String c = ChatAdapter.getSenderDisplayName(message.getSender(), message.getSenderNumber(), getContext());
            return Html.fromHtml("" + c + "" + TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), getContext()));
        }

        if (AttachmentStore.getInstance().hasAttachmentWithUri(message.getMediaUri())) {
            return Html.fromHtml(getString(R.string.failed_to_send_mms));
        } else {
            return Html.fromHtml(TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), getContext()));
        }
    }

    /**
     * GIFs are sent unmodified, since re-encoding would lose animation. Over the limit shows an
     * error and returns "", while an exception returns null.
     */
    private String encodeGifFromUri(Uri path) {
        try {
            InputStream iStream = getContext().getContentResolver().openInputStream(path);
            byte[] byteArray = readFully(iStream);
            int uncompressed = byteArray.length;

            AppLog.debug("ChatAndSMSDetailsFrag", "Original GIF size: " + uncompressed);

            if ((isSmsMode && uncompressed > smsSizeLimit) || (!isSmsMode && uncompressed > mmsSizeLimit)) {
                AppLog.debug("ChatAndSMSDetailsFrag", "GIF is too large to be sent");
                showError(getString(R.string.gif_too_large));
                return "";
            }
            AppLog.debug("ChatAndSMSDetailsFrag", "GIF being sent with size: " + uncompressed);

            return Base64.encodeToString(byteArray, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the caller's thread. If the stream's available() count fits the limit, the content
     * is read again from a fresh stream and returned as base64. Otherwise sendVideo starts
     * asynchronous compression, which sends by itself later, and this method returns "" so the
     * caller sends nothing now.
     */
    private String encodeVideo(Uri uri) {
        try {
            InputStream iStream = getContext().getContentResolver().openInputStream(uri);
            long uncompressed = iStream.available();
            AppLog.debug("ChatAndSMSDetailsFrag", "Uncompressed video size: " + uncompressed + " bytes");
            if ((isSmsMode && uncompressed <= smsSizeLimit) || (!isSmsMode && uncompressed <= mmsSizeLimit)) {
                // Uncompressed file size is sendable, no compression needed
                InputStream stream = getContext().getContentResolver().openInputStream(uri);
                byte[] byteArray = readFully(stream);
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
            sendVideo(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * A Conversation found by session id decides on its own, through hasSessionName. Otherwise the
     * first participant, or the contact number for one-to-one threads, is formatted. The chat is
     * treated as SMS when that value has at least 10 characters and no "@". Example: "5551234567"
     * gives true and "204" gives false.
     */
    private boolean isSmsChat() {
        Conversation conv = Conversation.findBySessionId(sessionId);
        if (conv != null) {
            return conv.hasSessionName();
        } else if (participants == null) {
            String formattedNumber = formatContactNumber(contactNumber);
            AppLog.debug("Formatted contact group null", formattedNumber);
            if (formattedNumber.length() < 10) {
                return false;
            } else {
                return !formattedNumber.contains("@");
            }
        } else if (!participants.isEmpty()) {
            String formattedNumber = formatContactNumber(participants.get(0));
            AppLog.debug("Formatted contact group not null", formattedNumber);
            if (formattedNumber.length() < 10) {
                return false;
            } else {
                return !formattedNumber.contains("@");
            }
        }
        return false;
    }

    /**
     * Exact string match against the user's own SMS numbers; false when the user has none.
     */
    private boolean isOwnNumber(String number) {
        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return false;
        }

        for (ContactNumber n : UserSession.instance.getSmsNumbers()) {
            if (n.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty extension also counts as an image, so media whose type cannot be resolved to an
     * extension takes the image path.
     */
    private boolean isImageExtension(String type) {
        return type.equals("png") || type.equals("jpg") || type.equals("jpeg") || type.equals("tiff") || type.equals("");
    }

    /**
     * True only when the launching intent's starting_screen is "chat_tab" and the notification map
     * still holds ids for the intent's session_id.
     */
    private boolean hasChatNotificationExtra(Intent i) {
        if (i != null) {
            Bundle data = i.getExtras();
            if (data != null) {
                String extra = data.getString("starting_screen");
                // Starting screen and associated notifications must match
                if (extra != null && extra.equals("chat_tab")) {
                    return hasPendingNotifications(data.getString("session_id"));
                }
            }
        }

        return false;
    }

    private boolean isFromMe(ChatMessage message) {
        return message.getSender().contains(UserSession.getUserName());
    }

    /**
     * True when this message's timestamp is less than 60000 ms after the previous adapter item's,
     * with both parsed as GMT "yyyy-MM-dd HH:mm:ss". Example: 12:00:50 after 12:00:10 is 40000 ms,
     * so true. Position 0 and parse failures give false.
     */
    private boolean isWithinMinute(ChatMessage message, int position) {
        if (position <= 0) {
            return false;
        }

        ChatMessage messageBefore = messageAdapter.getMessage(position - 1);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateTime1 = message.getTimestamp();
        String dateTime2 = messageBefore.getTimestamp();
        try {
            // Calculate comparison times and get difference
            Date messageDate = formatter.parse(dateTime1);
            Date messageBeforeDate = formatter.parse(dateTime2);
            long difference = messageDate.getTime() - messageBeforeDate.getTime();
            long minutesInMilli = 1000 * 60;
            return difference < minutesInMilli;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Static so repository callbacks can call it. It posts read status only while a fragment is
     * resumed and a server session exists, and each value is URL-encoded; if encoding fails the
     * raw value is used. The instance's Context, or the app Context when no instance exists,
     * supplies the user agent.
     */
    public static void markAsRead() {
        String activeSessionId = sessionId;
        if (activeSessionId != null && !activeSessionId.equals("") && isResumed) {
            LinphoneActivity.apiExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String domain = UserSession.getDomain();
                    String user = UserSession.getUserName();
                    // The session id is read again when the task runs, so it reflects any change
                    // since the check above.
                    String sessionId = ChatDetailsFragment.sessionId;
                    try {
                        domain = URLEncoder.encode(domain, "utf-8");
                        user = URLEncoder.encode(user, "utf-8");
                        sessionId = URLEncoder.encode(sessionId, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String body = "object=messagesession&action=update" + "&domain=" + domain + "&user=" + user + "&session_id=" + sessionId + "&last_status=read";
                    try {
                        StatusHolder cb = new StatusHolder(-1);
                        Context context = instance != null ? instance.getContext() : LinphoneActivity.getAppContext();
                        String response = ApiManager.postRequest(UserSession.instance.getApiUrl(), body, cb, 12000, 40000, true, AuthTokenManager.getUserAgent(context));

                        if (response != null) {
                            AppLog.debug("MarkAsRead", response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Adds the message to the repository and adapter at once, then posts it. The group id comes
     * from the first loaded message when there is one. The destination is destinationNumber for
     * one-to-one chats or the extensions list for groups. The text box is cleared only after the
     * body is built.
     */
    private void sendChatMessage(View view) {
        if (getContext() == null) {
            return;
        }

        String chatMessage = ((EditText) ChatDetailsFragment.this.getView().findViewById(R.id.edittext_chatbox)).getText().toString();
        String encodedChatMessage = chatMessage;
        try {
            encodedChatMessage = URLEncoder.encode(chatMessage, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String gid = ChatDetailsFragment.sessionId == null || ChatDetailsFragment.sessionId.equals("") ? "" : ChatDetailsFragment.sessionId;
        // A loaded history overrides the static session id as the message's group id.
        gid = MessageRepository.messages.size() > 0 ? MessageRepository.messages.get(0).getSessionId() : gid;
        ChatMessage newMessage = new ChatMessage(TimeAgoFormatter.currentTimestamp(getContext()), "sent", chatMessage, UserSession.getUserAddress(), UserSession.getUserName(), gid, "", sessionId);
        MessageRepository.messages.add(newMessage);
        messageAdapter.addMessage(newMessage);

        String body = "object=message" + "&action=create" + "&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&destination=" + (participants == null ? destinationNumber : getExtensionsString()) + "&message=" + encodedChatMessage + "&type=chat" + "&session_id=" + ChatDetailsFragment.sessionId;
        sendRequest(body);
        ((EditText) ChatDetailsFragment.this.getView().findViewById(R.id.edittext_chatbox)).setText("");
        markAsRead();
        messageList.scrollToPosition(MessageRepository.messages.size() - 1);
    }

    /**
     * Needs at least one own SMS number, otherwise it shows an error. The text is read and the box
     * cleared before sending. The chosen number becomes from_num, and the destination is the
     * contact number or the group's extensions list.
     */
    private void sendSmsMessage(View view) {
        if (getContext() == null) {
            return;
        }

        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().size() == 0) {
            showError(getString(R.string.no_sms_number));
            return;
        }

        if (lastSmsNumber != null && lastSmsNumber.equals(smsNumber)) {
            Log.d("", "onSendSMSClicked: The sms number changed");

        }
        lastSmsNumber = smsNumber;

        String smsMessage = ((EditText) ChatDetailsFragment.this.getView().findViewById(R.id.edittext_chatbox)).getText().toString();
        ((EditText) ChatDetailsFragment.this.getView().findViewById(R.id.edittext_chatbox)).setText("");
        String encodedChatMessage = smsMessage;
        try {
            encodedChatMessage = URLEncoder.encode(smsMessage, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String gid = ChatDetailsFragment.sessionId == null || ChatDetailsFragment.sessionId.equals("") ? "" : ChatDetailsFragment.sessionId;
        gid = MessageRepository.messages.size() > 0 ? MessageRepository.messages.get(0).getSessionId() : gid;
        // smsNumber is passed where sendChatMessage passes the user name, so the local message
        // carries the sending number.
        ChatMessage newMessage = new ChatMessage(TimeAgoFormatter.currentTimestamp(getContext()), "sent", smsMessage, UserSession.getUserAddress(), smsNumber, gid, "", sessionId);
        MessageRepository.messages.add(newMessage);
        messageAdapter.addMessage(newMessage);

        String body = "object=message" + "&action=create" + "&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&destination=" + (participants == null ? contactNumber : getExtensionsString()) + "&message=" + encodedChatMessage + "&type=sms" + "&from_num=" + lastSmsNumber + "&session_id=" + ChatDetailsFragment.sessionId;
        AppLog.debug("Addl", body);

        sendRequest(body);
        messageList.scrollToPosition(MessageRepository.messages.size() - 1);
    }

    /**
     * Fetch the first batch of messages for this conversation
     */
    private static void refreshMessages(boolean forceScroll) {
        AppLog.debug("ChatAndSMSDetailsFrag", "refreshMessages");

        if (!"".equals(sessionId)) {
            MessageRepository.getInstance().fetchMessages(sessionId, 0, forceScroll);
            markAsRead();
        }
    }

    /**
     * Collapses every run of commas into one. Example: "301,,,302" becomes "301,,302" and then
     * "301,302".
     */
    private String trimCommas(String extensions) {
        if (!extensions.contains(",,")) {
            return extensions;
        }

        while (extensions.contains(",,")) {
            extensions = extensions.replaceFirst(",,", ",");
        }

        return extensions;
    }

    /**
     * Returns a copy without the user's full address and without each own SMS number.
     * remove(Object) drops only the first occurrence of each value.
     */
    private ArrayList<String> filterOwnNumbers(ArrayList<String> participantList) {
        ArrayList<String> filtered = new ArrayList<>(participantList);
        filtered.remove(UserSession.getUserName() + "@" + UserSession.getDomain());

        if (UserSession.instance.getSmsNumbers() == null || UserSession.instance.getSmsNumbers().isEmpty()) {
            return filtered;
        }

        for (ContactNumber cNum : UserSession.instance.getSmsNumbers()) {
            filtered.remove(cNum.getNumber());
        }
        return filtered;
    }

    /**
     * The MIME lookup overrides the given type when it resolves. A placeholder message is added
     * first so the upload shows immediately. GIFs and both image kinds are encoded on
     * mediaExecutor. Anything else is treated as video and encoded on this thread, and is sent
     * only if the result is non-empty and differs from pendingImageData.
     */
    private void handleMediaUri(Uri mediaUri, String mediaPath, String type) {
        if (mediaUri == null) {
            return;
        }
        AppLog.debug("ChatAndSMSDetailsFrag", "Gallery uri" + mediaUri.getPath());
        ContentResolver cR = getContext().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(cR.getType(mediaUri));
        if (extension != null) {
            type = extension;
        }
        AppLog.debug("Mime type", type);
        createMediaMessage(mediaUri, mediaPath, type);
        try {
            if (type.equals("gif")) {
                LinphoneActivity.mediaExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        sendMedia(encodeGif(mediaUri), "gif", mediaUri);
                    }
                });
            } else if (isImageExtension(type) && cR.getType(mediaUri).contains("image")) {
                LinphoneActivity.mediaExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        sendMedia(encodeImage(mediaUri, mediaPath), "jpg", mediaUri);
                    }
                });
            } else if (!isImageExtension(type) && cR.getType(mediaUri).contains("image")) {
                LinphoneActivity.mediaExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        sendMedia(encodeImageFromUri(mediaUri, mediaPath), "jpg", mediaUri);
                    }
                });
            } else {
                // Otherwise the media is a video
                String b64encodedFile = encodeVideo(mediaUri);
                // Will be empty if it has not been compressed below the size limit
                if (b64encodedFile != null && !b64encodedFile.equals("") && pendingImageData != null && !pendingImageData.equals(b64encodedFile)) {
                    sendMedia(b64encodedFile, type, mediaUri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the attach panel in or out from the bottom over 600 ms. beginDelayedTransition must
     * run before the visibility change for the change to be animated.
     */
    private void setAttachPanelVisible(boolean visible) {
        androidx.transition.Transition transition;
        transition = new androidx.transition.Slide(Gravity.BOTTOM);
        transition.setDuration(600L);
        transition.addTarget(mmsPicBox);
        ViewGroup root = (ViewGroup) mmsPicBox.getParent();
        androidx.transition.TransitionManager.beginDelayedTransition(root, transition);
        mmsPicBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The explanatory dialog appears until the user accepts it. After that each call toggles the
     * panel: an open panel closes, and a closed one opens if storage access is granted. Without
     * access it requests storage permission with code 55 instead. Before API 33 (TIRAMISU) that is
     * READ_EXTERNAL_STORAGE, and from then on it is both READ_MEDIA permissions.
     */
    private void checkImagePermission() {
        if (!prefs.getBoolean("image_permission", false)) {
            showImagePermissionDialog();
        } else if (permissionShown) {
            permissionShown = false;
            setAttachPanelVisible(false);
        } else if (getContext() == null || !StoragePermissions.hasPermission(getContext())) {
            StoragePermissions.requestPermission((LinphoneActivity) getActivity());
            AppLog.debug("ChatAndSMSDetailsFrag", "Requesting READ_EXTERNAL_STORAGE permission");
            String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} : new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
            requestPermissions(permissions, 55);
        } else {
            permissionShown = true;
            setAttachPanelVisible(true);

        }
    }

    /**
     * Runs on mediaExecutor after the camera returns. It tries three stages, stopping at the first
     * that fits the limit: the raw file, a scaleBitmapFromFile JPEG (bounded to 1224x1632 and
     * EXIF-rotated), then an ImageCompressor JPEG. If all three are too large it shows an error.
     */
    private void sendCapturedImage() {
        try {
            InputStream iStream = getContext().getContentResolver().openInputStream(photoUri);
            byte[] byteArray = readFully(iStream);
            int originalSize = byteArray.length;

            AppLog.debug("ChatAndSMSDetailsFrag", "Original image size: " + originalSize);

            // Don't need to compress if below the limit as is
            if ((isSmsMode && originalSize <= smsSizeLimit) || (!isSmsMode && originalSize <= mmsSizeLimit)) {
                AppLog.debug("ChatAndSMSDetailsFrag", "Image is under the limit in original form");
                sendMedia(Base64.encodeToString(byteArray, Base64.DEFAULT), "jpg", photoUri);
            }
            // Attempt normal compression
            else {
                Bitmap bitmapImage = scaleBitmapFromFile(photoPath);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] imageBytes = stream.toByteArray();

                AppLog.debug("ChatAndSMSDetailsFrag", "Image size after light native compression: " + imageBytes.length);

                if ((isSmsMode && imageBytes.length <= smsSizeLimit) || (!isSmsMode && imageBytes.length <= mmsSizeLimit)) {
                    AppLog.debug("ChatAndSMSDetailsFrag", "Light native compression worked");
                    sendMedia(Base64.encodeToString(imageBytes, Base64.DEFAULT), "jpg", photoUri);
                } else {
                    // Light compression was not enough, try full compression
                    bitmapImage = ImageCompressor.getInstance(getContext()).compress(photoPath);
                    stream = new ByteArrayOutputStream();
                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    imageBytes = stream.toByteArray();

                    AppLog.debug("ChatAndSMSDetailsFrag", "Image size after full SiliCompression: " + imageBytes.length);

                    if ((isSmsMode && imageBytes.length <= smsSizeLimit) || (!isSmsMode && imageBytes.length <= mmsSizeLimit)) {
                        AppLog.debug("ChatAndSMSDetailsFrag", "SiliCompression worked");
                        sendMedia(Base64.encodeToString(imageBytes, Base64.DEFAULT), "jpg", photoUri);
                    } else {
                        AppLog.debug("ChatAndSMSDetailsFrag", "Image cannot be compressed below limit");
                        showError(getString(R.string.image_too_large));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the URI pending so timestamp refreshes leave its row alone, then creates an output
     * file in the app's pictures directory. It runs FFmpeg asynchronously with the source path,
     * the megabyte limit and that output path. On return code 0 the output is sent if within the
     * limit; 255 means cancelled and other codes are logged.
     */
    private void sendVideo(Uri videoUri) {
        MediaMetadataRetriever mediaMetaRetriever = new MediaMetadataRetriever();
        mediaMetaRetriever.setDataSource(getContext(), videoUri);
        AttachmentStore.getInstance().addPendingUri(videoUri);

        try {
            // Set up temporary file for storing compressed video
            File path = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File directory = new File(path.getAbsolutePath() + "/Talkbox/Media");

            if (!directory.exists()) {
                directory.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("").format(new Date());
            tempVideoFile = new File(directory, timeStamp + "");
            tempVideoFile.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String filePath = getFilePathFromUri(videoUri);
        String tempFilePath = tempVideoFile.getPath();
        // Compress the video to be within the desired limit
        String[] complexCommand = {"", "", filePath, "", "", "", getVideoMaxSize(), "", "", tempFilePath};
        com.arthenica.mobileffmpeg.FFmpeg.executeAsync(complexCommand, new com.arthenica.mobileffmpeg.ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == 0) {
                    AppLog.info("mobile-ffmpeg", "Async command execution completed successfully.");
                    try {
                        InputStream stream = new FileInputStream(tempVideoFile);
                        // available() on a FileInputStream gives the remaining file length, which
                        // serves as both the size check and the buffer size.
                        int videoSize = stream.available();
                        byte[] byteArray = new byte[videoSize];

                        // Compressed video is still too large
                        if ((isSmsMode && videoSize > smsSizeLimit) || (!isSmsMode && videoSize > mmsSizeLimit)) {
                            showError(getString(R.string.video_too_large));
                        } else {
                            stream.read(byteArray);
                            String encodedVideo = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            sendMedia(encodedVideo, "", videoUri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (returnCode == 255) {
                    AppLog.info("mobile-ffmpeg", "Async command execution cancelled by user.");
                } else {
                    AppLog.info("mobile-ffmpeg", String.format("Async command execution failed with rc=%d.", returnCode));
                }
            }
        });
    }

    /**
     * Closes the panel and opens the system picker for images and videos. The result comes back in
     * onActivityResult under request code 0.
     */
    private void pickMedia() {
        if (mmsPicBox != null) {
            setAttachPanelVisible(false);
        }

        Intent pickMediaIntent = new Intent(Intent.ACTION_PICK);
        pickMediaIntent.setType("image/*");
        String[] mimeTypes = {"video/*", "image/*"};
        pickMediaIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        int PICK_IMAGE = 0;
        startActivityForResult(pickMediaIntent, PICK_IMAGE);
    }

    /**
     * True when the persisted notification map still has at least one id for the given non-empty
     * session.
     */
    private boolean hasPendingNotifications(String currentSessionId) {
        if (currentSessionId != null && !currentSessionId.equals("") && getContext() != null) {
            Map<String, ArrayList<Integer>> saved = ConfigLoader.loadNotificationMap(getContext());
            if (saved != null) {
                ArrayList<Integer> chatMessageIds = saved.get(currentSessionId);
                if (chatMessageIds != null && !chatMessageIds.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the earliest remaining selection, resets its grid cell to unselected, removes it from
     * the map and dispatches it through handleMediaUri. The upload's completion calls
     * advanceMediaQueueAsync, which calls this again for the next item. With three items
     * selectedIndex goes 1, 2, 3, and the third call clears the grid selection.
     */
    private void sendNextMedia() {
        if (selectedMediaMap == null || selectedMediaMap.isEmpty()) {
            return;
        }
        attachCountView.setVisibility(View.INVISIBLE);
        AppLog.debug("ChatAndSMSDetailsFrag", "Selected Media Size: " + selectedMediaMap.size());

        Uri mediaUri;
        AppLog.debug("ChatAndSMSDetailsFrag", "Size before removal: " + selectedMediaMap.size());
        Map.Entry<MediaItem, Integer> nextEntry = selectedMediaMap.entrySet().iterator().next();

        // Advance to next entry
        selectedMedia = nextEntry.getKey();
        MediaItem mediaItem = nextEntry.getKey();
        mediaUri = mediaItem.getContentUri();
        String filePath = mediaItem.getRelativePath();

        // Set the adapter's background to white since it is stale now
        MediaGridAdapter.MediaGridHolder holder = (MediaGridAdapter.MediaGridHolder) mediaRecycler.findViewHolderForAdapterPosition(nextEntry.getValue());
        if (holder != null) {
            holder.selected = false;
            holder.container.setBackgroundColor(getResources().getColor(R.color.white));
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        selectedMediaMap.remove(mediaItem);

        AppLog.debug("ChatAndSMSDetailsFrag", "Size after removal: " + selectedMediaMap.size());

        ContentResolver cR = getContext().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getExtensionFromMimeType(cR.getType(mediaUri));

        handleMediaUri(mediaUri, filePath, type);

        // If this was the last selected media item, clear the selection and reset the count
        if (selectedIndex == selectedTotal) {
            mediaAdapter.clearSelection();
            selectedIndex = 1;
        }
    }

    /**
     * Creates a ".jpg" file in the app's own pictures directory, named from a formatted timestamp,
     * and records its absolute path in photoPath for sendCapturedImage.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName + ".jpg");

        // Save the file path
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Uploads on mediaExecutor. Afterwards it advances the media queue on the UI thread whenever
     * the fragment is still attached; the upload call's outcome is not checked here.
     */
    private void sendMmsRequest(String fromNumber, String destination, String encodedImage, String sessionId, String messageType, String extension, Uri mmsUri) {
        LinphoneActivity.mediaExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ApiManager.uploadMms(fromNumber, destination, encodedImage, sessionId, getContext(), messageType, extension, mmsUri, AuthTokenManager.getUserAgent(getContext()));
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            advanceMediaQueueAsync();
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds a local placeholder for media about to upload, typed "mms" in SMS mode and "chat-media"
     * otherwise. It is flagged as media-sent so the adapter shows progress. Image extensions keep
     * mediaPath as the URL, while other media use the URI's path. The message goes into
     * pendingMessages, the repository and the adapter, and a scroll to the end is posted.
     */
    private void createMediaMessage(Uri mediaUri, String mediaPath, String type) {
        if (getContext() == null) {
            return;
        }

        String timeStamp = TimeAgoFormatter.currentTimestamp(getContext());
        String chatType = isSmsMode ? "mms" : "chat-media";
        ChatMessage newMessage = new ChatMessage(timeStamp, chatType, "media", UserSession.getUserAddress(), smsNumber, ChatDetailsFragment.sessionId, "", sessionId);
        AppLog.debug("CreateNewMessageWithThumbnail", "Path: " + mediaPath + ", Mime type: " + type);
        newMessage.setGif(type.contains("gif"));
        newMessage.setImage(isImageExtension(type) || newMessage.isImage());
        newMessage.setDownloading(!newMessage.isDownloaded());
        newMessage.setMediaUrl(!isImageExtension(type) ? mediaUri.getPath() : mediaPath);
        newMessage.setMediaUri(mediaUri);
        newMessage.setMimeType(type);
        newMessage.setMediaSent(true);

        if (!pendingMessages.contains(newMessage)) {
            pendingMessages.add(newMessage);
        }
        MessageRepository.messages.add(newMessage);
        messageAdapter.addMessage(newMessage);

        LinphoneActivity.apiExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MessageRepository.messages != null && !MessageRepository.messages.isEmpty()) {
                        messageList.smoothScrollToPosition(MessageRepository.messages.size() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns the conversation read-only. Input is disabled, the sender box is hidden, and an
     * indefinite snackbar explains why until onPause dismisses it.
     */
    private void showReadOnlyMessage() {
        try {
            readOnly = true;
            chatBox.setEnabled(false);
            smsTypeBox.setVisibility(View.GONE);
            snackbar = Snackbar.make(((LinphoneActivity) getActivity()).getSnackbarView(), getString(R.string.cannot_send_group_sms_message), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
            ((LinphoneActivity) getActivity()).disableChatActions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without camera permission it requests it with code 2, and onRequestPermissionsResult calls
     * this method again once granted. With permission it closes the panel, prepares an output file
     * shared through FileProvider, and starts the capture under request code 1.
     */
    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AppLog.debug("ChatAndSMSDetailsFrag", "Requesting CAMERA permission");
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }

        if (mmsPicBox != null) {
            setAttachPanelVisible(false);
        }

        int RESULT_LOAD_IMAGE = 1;
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (photoFile != null) {
            // The authority must match the FileProvider declared for the app, which here is the
            // package name plus ".provider".
            photoUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".provider", photoFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(i, RESULT_LOAD_IMAGE);
        }
    }

    /**
     * Skipped entirely while LoginFragment disables permission dialogs. Continuing stores
     * image_permission and calls checkImagePermission again, which now goes on to the storage
     * check. The dialog cannot be dismissed by tapping outside.
     */
    public void showImagePermissionDialog() {

        if (!LoginFragment.permissionDialogDisabled) {

            permissionDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.image_permission_dialog_title).setMessage(String.format(getResources().getString(R.string.image_permission_dialog_message), getResources().getString(R.string.app_name))).setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean("image_permission", true).apply();
                    checkImagePermission();
                    permissionDialog.dismiss();
                }

            }).setNegativeButton(R.string.ask_later, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionDialog.dismiss();
                }

            }).setCancelable(false).show();

        }

    }

    /**
     * After confirmation the delete request is posted in the background. The local conversation is
     * removed and the screen left at once, without waiting for the server.
     */
    public void confirmDeleteChat() {

        if (getContext() == null) {

            return;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.chat_delete_title));

        builder.setMessage(getString(R.string.chat_delete_body));

        builder.setCancelable(true);

        builder.setNegativeButton(getString(R.string.chat_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        builder.setPositiveButton(getString(R.string.chat_delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                LinphoneActivity.apiExecutor.submit(new Runnable() {

                    @Override
                    public void run() {

                        String body = "" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&session_id=" + ChatDetailsFragment.sessionId;

                        try {

                            StatusHolder cb = new StatusHolder(-1);

                            ApiManager.postRequest(UserSession.instance.getApiUrl(), body, cb, 12000, 40000, true, AuthTokenManager.getUserAgent(getContext()));

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                    }

                });

                Conversation.removeBySessionId(sessionId);

                if (getActivity() != null) {

                    getActivity().onBackPressed();

                }

            }

        });

        builder.show();

    }

    /**
     * Updates the field and the view model right away, then posts muted=yes or muted=no for the
     * current session in the background; the response is only logged.
     */
    public void setMuted(boolean muted) {

        this.muted = muted;

        if (viewModel != null) {
            viewModel.setMuted(muted);
        }

        LinphoneActivity.apiExecutor.submit(new Runnable() {

            @Override
            public void run() {

                String body = !muted ? "object=messagesession&action=update" + "&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&session_id=" + sessionId + "&muted=no" : "object=messagesession&action=update" + "&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&session_id=" + sessionId + "&muted=yes";

                try {

                    StatusHolder cb = new StatusHolder(-1);

                    String response = ApiManager.postRequest(UserSession.instance.getApiUrl(), body, cb, 12000, 40000, true, AuthTokenManager.getUserAgent(getContext()));

                    if (response != null) {

                        AppLog.debug("Notification return value", response);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        });

    }

    /**
     * Drops participant add/remove notifications and the user's own messages. Participant changes
     * replace the participant list and the message is still shown. Chat or SMS text from others
     * starts a full refetch instead of being appended. Every other type is appended and scrolled
     * to.
     */
    public void handleIncomingMessage(final ChatMessage message) {

        if (message.getType().equals("chat-participant-remove-notification") || message.getType().equals("chat-participant-add-notification") || isUserChatMessage(message)) {

            // Ignore these messages

            return;

        }

        if (message.getType().equals("chat-participant-remove") || message.getType().equals("chat-participant-add") || message.getType().equals("chat-participant-leave")) {

            updateParticipants(message);

        }

        // Chat and SMS messages from others trigger a refresh instead of being added directly

        if ((message.getType().equals("chat") || message.getType().equals("sms")) && !message.getSender().contains(UserSession.getUserName())) {

            AppLog.debug("ChatAndSMSDetailsFrag", "refreshMessages updateAdapter");

            refreshMessages(true);

            return;

        }

        AppLog.debug("On add adapter image", message.getMediaUrl());
        MessageRepository.messages.add(message);
        messageAdapter.addMessage(message);

        LinphoneActivity.apiExecutor.submit(new Runnable() {

            @Override
            public void run() {

                try {

                    if (MessageRepository.messages != null && !MessageRepository.messages.isEmpty()) {

                        messageList.smoothScrollToPosition(MessageRepository.messages.size() - 1);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        });

    }

    /**
     * Shows a red failure line with the error icon on the matching visible row and hides its
     * spinner. It then forgets the URI as selected and pending either way, so timestamp refreshes
     * resume for it.
     */
    public void onMediaSendFailed(Uri mediaUri) {

        RecyclerView.ViewHolder viewHolder = findMediaViewHolder(mediaUri);

        if (viewHolder != null) {

            // The leading spaces leave room for the icon; the span covers only the first of them.
            String message = "    " + failedSendText;

            SpannableString errorMessage = new SpannableString(message);

            errorMessage.setSpan(errorIconDrawable, 0, 1, 0);

            ChatAdapter.SentPictureViewHolder pictureHolder = (ChatAdapter.SentPictureViewHolder) viewHolder;

            TextView statusBox = pictureHolder.itemView.findViewById(R.id.send_picture_status);

            statusBox.setText(errorMessage);

            statusBox.setTextColor(redColor);

            ProgressBar progressBar = pictureHolder.itemView.findViewById(R.id.mms_progress_spinner);

            progressBar.setVisibility(View.INVISIBLE);

        }

        AttachmentStore.getInstance().removeSelectedUri(mediaUri);

        AttachmentStore.getInstance().removePendingUri(mediaUri);

    }

    /**
     * Replaces the status with "just now", hides the spinner, removes the dimming filter once the
     * media is downloaded, and tells the adapter the upload finished. It then clears the URI from
     * the selected and pending sets. A null URI is ignored.
     */
    public void onMediaSendSuccess(Uri mediaUri) {

        if (mediaUri == null) {

            AppLog.debug("updateMediaItemSuccess", "Uri mms is null -- aborting");

            return;

        }

        RecyclerView.ViewHolder viewHolder = findMediaViewHolder(mediaUri);

        AppLog.debug("updateMediaItemSuccess", "Uri: " + mediaUri.toString());

        if (viewHolder != null) {

            ChatAdapter.SentPictureViewHolder pictureHolder = (ChatAdapter.SentPictureViewHolder) viewHolder;

            TextView statusBox = pictureHolder.itemView.findViewById(R.id.send_picture_status);

            statusBox.setText(justNowText);

            ProgressBar progressBar = pictureHolder.itemView.findViewById(R.id.mms_progress_spinner);

            progressBar.setVisibility(View.INVISIBLE);

            ImageView mediaView = (ImageView) pictureHolder.itemView.findViewById(R.id.chat_picture_view);

            if (pictureHolder.downloaded) {

                mediaView.setColorFilter(null);

            }

            messageAdapter.updateMediaSentByUri(mediaUri, false);

        }

        AttachmentStore.getInstance().removeSelectedUri(mediaUri);

        AttachmentStore.getInstance().removePendingUri(mediaUri);

    }

    /**
     * Passes the other members, the full list, the session id, SMS mode and read-only state to the
     * participants dialog, with this fragment as its host.
     */
    public void openParticipantsDialog() {

        Bundle args = new Bundle();

        args.putStringArrayList("participants", getOtherParticipants());

        // The key matches the one onCreate reads the session id from.
        args.putString("", sessionId);

        args.putBoolean("SMS Group", isSmsMode);

        args.putStringArrayList("already in convo", participants);

        args.putBoolean("is_read_only", readOnly);

        ViewParticipantsFragment vpf = new ViewParticipantsFragment();

        vpf.setHost(this);

        vpf.setArguments(args);

        vpf.show(getActivity().getSupportFragmentManager(), "ViewParticipantsFragment");

    }

    @Override
    public void onUri(final Uri mediaUri) {

        final ChatMessage message = findMessageByUri(mediaUri);

        final Attachment attachment = findPendingUpload(mediaUri);

        View mediaSheetView = getLayoutInflater().inflate(R.layout.mms_failed_sheet_layout, null);

        RelativeLayout resend = (RelativeLayout) mediaSheetView.findViewById(R.id.mms_sheet_resend_layout);

        RelativeLayout delete = (RelativeLayout) mediaSheetView.findViewById(R.id.mms_sheet_delete_layout);

        resend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mediaSheet.cancel();

                // Get chat message from media item's URI and resend

                if (message == null) {

                    return;

                }

                pendingMessages.remove(message);
                MessageRepository.messages.remove(message);
                messageAdapter.removeMessage(message);

                // Reupload

                if (attachment != null) {

                    if (!pendingMessages.contains(message)) {

                        pendingMessages.add(message);

                    }

                    MessageRepository.messages.add(message);

                    AttachmentStore.getInstance().removeAttachment(attachment);

                    sendMmsRequest(attachment.getFromNumber(), attachment.getDestination(), attachment.getEncodedData(), attachment.getSessionId(), attachment.getMessageType(), attachment.getExtension(), attachment.getUri());

                    LinphoneActivity.apiExecutor.submit(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                if (getActivity() != null) {

                                    // The delay runs on the apiExecutor thread, so the UI stays
                                    // responsive while the removal settles before the row is
                                    // re-added.
                                    Thread.sleep(600);

                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            messageAdapter.addMessage(message);

                                        }

                                    });

                                }

                                if (MessageRepository.messages != null && !MessageRepository.messages.isEmpty()) {

                                    messageList.smoothScrollToPosition(MessageRepository.messages.size() - 1);

                                }

                            } catch (Exception e) {

                                e.printStackTrace();

                            }

                        }

                    });

                }

            }

        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mediaSheet.cancel();

                pendingMessages.remove(message);

                MessageRepository.messages.remove(message);

                messageAdapter.removeMessage(message);

            }

        });

        mediaSheet.setContentView(mediaSheetView);

        mediaSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                dialog.cancel();

            }

        });

        mediaSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                dialog.dismiss();

            }

        });

        mediaSheet.getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // The sheet can be dragged except while fully expanded.
                mediaSheet.getBehavior().setDraggable(newState != BottomSheetBehavior.STATE_EXPANDED);

            }

        });

        mediaSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mediaSheet.show();

    }

    @Override
    public void onMediaSelectionChanged(LinkedHashMap<MediaItem, Integer> selectedPositions) {

        this.selectedMediaMap = selectedPositions;

        selectedTotal = selectedPositions.size();

        if (selectedPositions.size() > 0) {

            attachCountView.setVisibility(View.VISIBLE);

            attachCountView.setText("" + selectedPositions.size());

        } else {

            attachCountView.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * After confirmation, the member list is built in the background. With nobody else left the
     * session is deleted; otherwise the user leaves and the remaining members, with their domains,
     * are sent along. The screen closes without waiting for the response.
     */
    public void startLeaveGroupDialog() {

        if (getContext() == null) {

            return;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.chat_leave_title));

        builder.setMessage(getString(R.string.chat_leave_body));

        builder.setCancelable(true);

        builder.setNegativeButton(getString(R.string.chat_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        builder.setPositiveButton(getString(R.string.chat_leave), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                LinphoneActivity.apiExecutor.submit(new Runnable() {

                    @Override
                    public void run() {

                        // This local shadows the static participants field and holds the
                        // comma-separated string from getParticipantsMinusUser.
                        String participants = getParticipantsMinusUser();

                        AppLog.debug("Participants minus user leave", participants);

                        // Destroy request if there are no participants

                        String body = participants.equals("") ? "object=messagesession&action=delete" + "&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&session_id=" + ChatDetailsFragment.sessionId : "object=messagesession&action=leave" + "&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserName() + "&uid=" + UserSession.getUserName() + "@" + UserSession.getDomain() + "&session_id=" + ChatDetailsFragment.sessionId + "&send_update_message=yes" + "&participants=" + participants;

                        try {

                            String response = ApiManager.postRequestDefault(UserSession.instance.getApiUrl(), body, new StatusHolder(-1), AuthTokenManager.getUserAgent(getContext()));

                            if (response != null) {

                                AppLog.debug("Leave group response", response);

                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                    }

                });

                if (getActivity() != null) {

                    getActivity().onBackPressed();

                }

            }

        });

        builder.show();

    }

    /**
     * Puts an older message at the top of the list, hides the paging spinner and sets the paging
     * offset to the new item count.
     */
    public void onMessageRemoved(ChatMessage message) {

        progressBar.setVisibility(View.INVISIBLE);

        if (message != null) {

            messageAdapter.addMessageAtStart(message);

        }

        messageOffset = messageAdapter.getItemCount();

    }

    @Override
    public void onFinished() {
    }

    /**
     * Opens the add-participants dialog once the callback source reports it is done.
     */
    @Override
    public void onDone() {
        openAddParticipants();
    }

    /**
     * Strips any domain from the contact number. Destinations of six characters or fewer go as
     * chat when the conversation has no SMS sender; everything else goes as SMS. Example: "204@d"
     * becomes "204" and is sent as chat, while "15551234567" is sent as SMS.
     */
    public void onSendClicked(View view) {
        AppLog.debug("ChatAndSMSDetailsFrag", "onSendClicked");

        destinationNumber = contactNumber;

        if (destinationNumber.indexOf('@') > -1) {

            destinationNumber = contactNumber.substring(0, contactNumber.indexOf('@'));

        }

        // Short extensions of conversations without an SMS number are sent as chat
        if (destinationNumber.length() <= 6 && (contact == null || "".equals(contact.getSmsAni()))) {
            sendChatMessage(view);
        } else {
            sendSmsMessage(view);
        }
    }

    /**
     * Replaces the adapter's content with the repository's list, marks the chat read, resets the
     * paging offset and saves the last index as the view model's scroll position. It scrolls to
     * the bottom only when asked.
     */
    public void onMessagesReceived(boolean scrollToBottom) {
        markAsRead();
        messageAdapter.setMessages(MessageRepository.messages, scrollToBottom);
        messageOffset = messageAdapter.getItemCount();
        AppLog.debug("ChatAndSMSDetailsFrag", MessageRepository.messages.size() + " messages received.");
        int loadedMessages = messageAdapter.getItemCount();
        int totalMessages = MessageRepository.messages.size();
        viewModel.setScrollPosition(MessageRepository.messages.size() - 1);

        if (loadedMessages != totalMessages || ChatDetailsFragment.firstLoad) {
            try {
                ChatDetailsFragment.firstLoad = false;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if (scrollToBottom) {
            messageList.scrollToPosition(MessageRepository.messages.size() - 1);
        }
    }

    /**
     * Request code 0 is the gallery pick, handled as any other media URI. Code 1 is the camera,
     * whose photo went to photoUri. Cancelled results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Gallery
            if (requestCode == 0) {
                Uri uri = data.getData();
                ContentResolver cR = getContext().getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = mime.getExtensionFromMimeType(cR.getType(uri));
                handleMediaUri(uri, uri.getPath(), extension);
            } else if (requestCode == 1) {
                // Camera
                createMediaMessage(photoUri, photoPath, "jpg");
                LinphoneActivity.mediaExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        sendCapturedImage();
                    }
                });
            }
        }
    }

    /**
     * The order matters: participants must be set before isGroup, and the session id resolved
     * before the conversation lookup that overrides contactNumber. isSmsMode is decided last
     * because it needs the session id, the participants and the formatted number.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("ChatAndSMSDetailsFrag", "onCreate");
        super.onCreate(savedInstanceState);
        sessionId = getArguments().getString("", null);
        contactNumber = getArguments().getString("number", null);
        fromUid = getArguments().getString("from_uid", null);
        // Muted unless the argument holds a non-empty value. Absent or "" gives true, and "no"
        // gives false.
        muted = getArguments().getString("muted", "").equals("");
        smsAnimation = getArguments().getString("smsani");
        participants = formatParticipants(getArguments().getStringArrayList("participants"), smsAnimation);
        isGroup = participants != null && !participants.isEmpty();
        sessionName = getArguments().getString("session_name");

        prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Read again from the session so a changed limit takes effect, since the static
        // initializers ran only once.
        smsSizeLimit = !UserSession.instance.maxSmsSize.equals("") ? Integer.parseInt(UserSession.instance.maxSmsSize) : 2000000;
        mmsSizeLimit = UserSession.instance.maxMmsSize == 0 ? 20000000 : (int) UserSession.instance.maxMmsSize;
        AppLog.debug("ChatAndSMSDetailsFrag first contact number", contactNumber);
        mediaSheet = new BottomSheetDialog(getContext());
        if (participants != null) {
            AppLog.debug("Chat participants", participants.toString());
        }
        AppLog.debug("Is group chat", "" + isGroup);
        ((LinphoneActivity) getActivity()).setGroupChat(isGroup);
        viewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        viewModel.setMuted(muted);

        viewModel.getMediaList().observe(this, new Observer<List<MediaItem>>() {
            @Override
            public void onChanged(List<MediaItem> mediaItems) {
                AppLog.debug(
                        "ChatAndSMSDetailsFrag",
                        "media observer, size: " + (mediaItems != null ? mediaItems.size() : 0)
                );
                if (mediaAdapter != null && mediaItems != null) {
                    mediaAdapter.setItems(new ArrayList<>(mediaItems));
                }
            }
        });

        // Opened with a number but no session id, so the id comes from
        // Conversation.markConversationRead, which also marks that thread read.
        if (sessionId == null && contactNumber != null) {
            sessionId = Conversation.markConversationRead(contactNumber);
            contactInfo = ContactUtility.findContact(contactNumber);
        }

        // A matching Conversation supplies the remote address and contact and is marked read.
        if (!"".equals(sessionId)) {
            for (int i = 0; i < Conversation.conversations.size(); i++) {
                if (Conversation.conversations.get(i).getSessionId().equals(sessionId)) {
                    contact = Conversation.conversations.get(i);
                    Conversation.conversations.get(i).markRead();
                    contactNumber = contact.getRemoteAddress();
                    contactInfo = contact.contact;

                    AppLog.debug("Contact number", contactNumber);
                    break;
                }
            }
        }

        AppLog.debug("ChatAndSMSDetailsFrag orig number before formatting", contactNumber);

        // Ensure that we get the actual contact number if possible
        contactNumber = formatContactNumber(contactNumber);

        viewModel.setGroup(isGroup);

        if (isGroup && (sessionName != null && !sessionName.equals(""))) {

            AppLog.debug("New sms group", "group chat name: " + sessionName);

        } else if (isGroup) {
            AppLog.debug("Get participant names", "onCreate");
            AppLog.debug("New sms group", getParticipantNames(participants));

        }

        failedSendText = getString(R.string.failed_to_send_mms);

        justNowText = getString(R.string.just_now_text);

        redColor = ContextCompat.getColor(getContext(), R.color.red);

        errorIconDrawable = new ErrorIconSpan(getContext(), R.drawable.ic_error_send_mms);

        isSmsMode = isSmsChat();

    }

    /**
     * Registers this fragment as the current instance and inflates the list, media grid and input
     * controls. Attachments are hidden when MMS is off for the account or the server API is older
     * than 41. The message adapter receives this fragment three times, once for each listener role
     * it needs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.debug("ChatAndSMSDetailsFrag", "onCreateView");
        instance = this;

        View view = inflater.inflate(R.layout.fragment_chat_message_list, container, false);

        // Media attach/preview pane
        mediaRecycler = (RecyclerView) view.findViewById(R.id.pics_rv);

        chatBox = (RichContentEditText) view.findViewById(R.id.edittext_chatbox);

        chatBox.setCallback(this);

        attachCountView = (TextView) view.findViewById(R.id.num_attached_files);
        attachIcon = (ImageView) view.findViewById(R.id.attach_file_image);

        mmsPicBox = view.findViewById(R.id.mms_pic_box);

        attachLayout = (RelativeLayout) view.findViewById(R.id.attach_file_view);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        if (!UserSession.instance.mmsEnabled || !UserSession.isApiVersionFortyOnePlus()) {

            Log.d("", "onCreateView: Hiding paperclip icon since User.user.mmsEnabled is " + UserSession.instance.mmsEnabled + " or because User.ApiVersionFortyOnePlus() is " + UserSession.isApiVersionFortyOnePlus() + " If any of those is false then we hide the paperclip icon");

            attachIcon.setVisibility(View.GONE);

            attachLayout.setVisibility(View.GONE);

        }

        androidx.appcompat.widget.AppCompatImageButton cameraButton = view.findViewById(R.id.launchCamera);

        androidx.appcompat.widget.AppCompatImageButton galleryButton = view.findViewById(R.id.launchGallery);

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                launchCamera();

            }

        });

        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                pickMedia();

            }

        });

        attachLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                checkImagePermission();

            }

        });

        attachIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                checkImagePermission();

            }

        });

        messageAdapter = new ChatAdapter(new ArrayList<ChatMessage>(), getActivity(), instance, instance, instance, isGroup, isSmsMode);
        messageList = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation against the bottom, next to the input
        // box.
        horizontalLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(horizontalLayoutManager);
        messageList.setHasFixedSize(false);

        messageList.setAdapter(messageAdapter);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (viewModel != null) {
                    viewModel.setScrollPosition(position);
                }

                AppLog.debug("DetailsRV Scroll", "First visible item position: " + position);

                // Paging starts when one of the first six items (position 5 or lower) is visible
                // and the last scroll moved upward.
                if (position <= 5 && scrollDy < 0) {
                    fetchMoreMessages();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (viewModel != null) {
                    viewModel.setScrollPosition(position);
                }
                scrollDy = dy;
                AppLog.debug("DetailsRV Scroll", "" + dx + "" + dy);
            }
        });

        messageAdapter.notifyDataSetChanged();

        mediaAdapter = new MediaGridAdapter(this);
        // Two rows of thumbnails that scroll sideways.
        GridLayoutManager lm = new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false);
        mediaRecycler.setLayoutManager(lm);
        mediaRecycler.setHasFixedSize(true);
        mediaRecycler.setAdapter(mediaAdapter);

        smsTypeBox = (RelativeLayout) view.findViewById(R.id.layout_sms_type_box);

        Button send = (Button) view.findViewById(R.id.button_chatbox_send);

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Non-blank text takes priority over media. Media are sent only when the box is
                // empty, and only the first item is dispatched here; the rest follow through
                // advanceMediaQueueAsync.
                if (!chatBox.getText().toString().trim().equals("")) {

                    onSendClicked(view);

                    setAttachPanelVisible(false);

                } else if (selectedMediaMap != null && selectedMediaMap.size() > 0) {

                    sendNextMedia();

                    setAttachPanelVisible(false);

                }

            }

        });

        // With at least one own SMS number, a default sender is chosen. In SMS mode the sender box
        // is shown and the paperclip hidden if that number can't do MMS.
        if (UserSession.instance.getSmsNumbers() != null && UserSession.instance.getSmsNumbers().size() >= 1) {
            ContactNumber appropriateNumber = getDefaultSmsNumber();
            smsNumber = appropriateNumber.getNumber();

            if (contactNumber.indexOf('@') > -1) {
                contactNumber.substring(0, contactNumber.indexOf('@'));
            }

            if (isSmsMode) {
                String sendVia = getString(R.string.sending_sms_using) + " " + PhoneFormatter.formatNumber(appropriateNumber.getNumber());
                smsTypeBox.setVisibility(View.VISIBLE);
                TextView sendViaText = (TextView) view.findViewById(R.id.send_sms_via);
                sendViaText.setPadding(0, 0, 40, 0);
                sendViaText.setText(sendVia);
                isSmsMode = true;
                if (!appropriateNumber.isMMSCapable()) {
                    Log.d("", "onCreateView: Hiding paperclip icon since appropriateNumber.isMMSCapable() is " + appropriateNumber.isMMSCapable());
                    attachIcon.setVisibility(View.GONE);
                    attachLayout.setVisibility(View.GONE);
                }
                // When another sender could be chosen, the box, the arrow and the label all open
                // the picker.
                if (hasMultipleSmsNumbers()) {
                    ImageView down = (ImageView) view.findViewById(R.id.chat_message_list_down_arrow);
                    ViewGroup.LayoutParams downParams = down.getLayoutParams();
                    downParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    down.setLayoutParams(downParams);
                    smsTypeBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            showSmsNumberPicker(view);
                        }
                    });
                    down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            showSmsNumberPicker(view);
                        }
                    });
                    sendViaText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            showSmsNumberPicker(view);
                        }
                    });
                }
            } else {
                smsTypeBox.setVisibility(View.GONE);
            }
        }

        if (isGroup && (sessionName != null && !sessionName.equals(""))) {

            AppLog.debug("New sms group", "group chat name: " + sessionName);

        } else if (isGroup) {
            AppLog.debug("Get participant names", "onCreateView");
            AppLog.debug("New sms group", getParticipantNames(participants));

        }
        // Fetches here only when the activity has not already loaded this chat's messages.
        if (!LinphoneActivity.messagesPreloaded) {
            AppLog.debug("ChatAndSMSDetailsFrag", "refreshMessages onCreateView");
            refreshMessages(true);
            LinphoneActivity.messagesPreloaded = false;
        }
        return view;
    }

    /**
     * Saves the adapter's media state and group flag to the view model so onResume can restore
     * them. It tells the activity the chat closed, stops the timestamp timer and dismisses any
     * snackbar. isResumed is cleared so markAsRead stops posting.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (viewModel != null) {
            viewModel.saveMediaState(messageAdapter.getMediaStateById());
            viewModel.saveMediaSent(messageAdapter.getMediaSentByMessage());
            viewModel.setGroup(isGroup);
        }
        ((LinphoneActivity) getActivity()).onChatClosed();
        setAttachPanelVisible(false);
        progressBar.setVisibility(View.INVISIBLE);
        scrollDy = 0;
        hideKeyboard();
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        isResumed = false;
    }

    /**
     * Code 55 is the storage request: before API 33 it needs READ_EXTERNAL_STORAGE, and from then
     * on both READ_MEDIA grants. Code 2 is the camera request, which retries launchCamera once
     * granted. Any denial opens the settings dialog, with the "appname" placeholder in the warning
     * replaced by a fixed app name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 55) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    StoragePermissions.onPermissionGranted((LinphoneActivity) getActivity());

                } else {
                    showPermissionDialog(getString(R.string.storage_permission_title), getString(R.string.storage_permission_warning).replaceAll("appname", "Talkbox"));
                }
            } else {
                if (permissions[0].equals(Manifest.permission.READ_MEDIA_VIDEO) && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[1].equals(Manifest.permission.READ_MEDIA_IMAGES) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    StoragePermissions.onPermissionGranted((LinphoneActivity) getActivity());

                } else {
                    showPermissionDialog(getString(R.string.storage_permission_title), getString(R.string.storage_permission_warning).replaceAll("appname", "Talkbox"));
                }
            }
        } else if (requestCode == 2) {
            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                launchCamera();

            } else {
                showPermissionDialog(getString(R.string.camera_permission_title), getString(R.string.camera_permission_warning).replaceAll("appname", "Talkbox"));
            }
        }
    }

    /**
     * Sets the sender and paperclip state, then either reuses the view model's messages for the
     * same session or clears and fetches. It fetches again after a notification tap or when not in
     * the foreground. It then sets the toolbar and menu for one-to-one, unnamed-group or
     * named-group chats, clears notifications, restarts the timer and restores scroll.
     */
    @Override
    public void onResume() {
        AppLog.debug("ChatAndSMSDetailsFrag", "onResume");

        instance = this;

        Intent intent = getActivity().getIntent();

        ContactNumber appropriateNumber = getDefaultSmsNumber();
        if (appropriateNumber != null) {
            smsNumber = appropriateNumber.getNumber();
            // The paperclip is hidden for an SMS sender without MMS, and for any chat when the
            // server API is older than 41.
            if ((isSmsMode && !appropriateNumber.isMMSCapable()) || !(UserSession.isApiVersionFortyOnePlus())) {
                Log.d("ChatAndSMSDetailsFrag", "onResume:  Hiding paperclip icon since User.user.mmsEnabled is " + UserSession.instance.mmsEnabled + " or because User.ApiVersionFortyOnePlus() is " + UserSession.isApiVersionFortyOnePlus() + " If any of those is false then we hide the paperclip icon");
                attachIcon.setVisibility(View.GONE);
                attachLayout.setVisibility(View.GONE);
            }
        }

        if (viewModel != null) {
            AppLog.debug("ConversationSession IDs", "Current: " + sessionId + ", Saved: " + viewModel.getSessionId());
            // The same session as last time means MessageRepository still holds its messages, so
            // they and the per-message media state are restored without a network call.
            if (viewModel.getSessionId() != null && viewModel.getSessionId().equals(sessionId)) {
                // Set with current saved instance data
                AppLog.debug("Messages retrieved from ViewModel", "true");
                messageAdapter.setMessages(MessageRepository.messages, false);
                messageAdapter.setMediaStateById(viewModel.getMediaStateById());
                messageAdapter.setMediaSentByMessage(viewModel.getMediaSentByMessage());
                muted = viewModel.isMuted();
            } else {
                viewModel.setSessionId(sessionId);
                AppLog.debug("Adapter cleared", "true");
                // Refresh fresh messages
                messageAdapter.clearMessages();
                refreshMessages(true);
            }
        }

        // Refresh when arriving from a chat notification or when not in the foreground
        if (hasChatNotificationExtra(intent) || !isForeground) {
            AppLog.debug("ChatAndSMSDetailsFragment", "Arriving on chat screen from notification click, refreshing");
            refreshMessages(true);
        }

        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().show();
            ((LinphoneActivity) getActivity()).setSearchVisible(false);
            ((LinphoneActivity) getActivity()).showChatToolbar();

            AppLog.debug("Is group chat onResume", "" + isGroup);
            if (!isGroup) {
                updateChatContact();

                if (contactInfo != null && contactInfo.getDisplayName(getContext()) != null) {
                    ((LinphoneActivity) getActivity()).setToolbarTitle(contactInfo.getDisplayName(getContext()));
                    ((LinphoneActivity) getActivity()).setChatTitle(contactInfo.getDisplayName(getContext()));
                    ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(contactInfo.getDisplayName(getContext()));

                } else {
                    AppLog.debug("Setting to contact number", "onResume");
                    ((LinphoneActivity) getActivity()).setToolbarTitle(PhoneFormatter.formatNumber(contactNumber));
                    ((LinphoneActivity) getActivity()).setChatTitle(PhoneFormatter.formatNumber(contactNumber));
                    ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(PhoneFormatter.formatNumber(contactNumber));

                }
                ((LinphoneActivity) getActivity()).setupChatMenu(muted, fromUid, false);
                ((LinphoneActivity) getActivity()).setContactMenuVisible(contactInfo != null);
                ((LinphoneActivity) getActivity()).showSingleChatActions();

            } else if (sessionName == null || sessionName.equals("")) {

                AppLog.debug("Get participant names", "onResume");
                ((LinphoneActivity) getActivity()).setToolbarTitle(getParticipantNames(participants));
                ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(getParticipantNames(participants));

                ((LinphoneActivity) getActivity()).showGroupChatActions();
                ((LinphoneActivity) getActivity()).setupChatMenu(muted, fromUid, true);

            } else {
                // Show the conversation name the user chooses
                ((LinphoneActivity) getActivity()).setToolbarTitle(sessionName);
                ((LinphoneActivity) getActivity()).showGroupChatActions();
                ((LinphoneActivity) getActivity()).setupChatMenu(muted, fromUid, true);

            }

            ContactNumber appropriateGroupContact = findAppropriateNumber();

            // An SMS group becomes read-only when no own number is a participant, or the matched
            // number cannot do group MMS.
            if (isSmsMode && isGroup && (appropriateGroupContact == null || !appropriateGroupContact.isGroupMmsCapable() || !(UserSession.instance.isMmsCapable(appropriateGroupContact)))) {

                AppLog.debug("ChatAndSMSDetailsFrag", "Disabling conversation as read only");

                showReadOnlyMessage();

            }

            ((LinphoneActivity) getActivity()).setSearchVisible(false);
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        clearNotifications();

        startRefreshTimer();

        // The saved position is used only if it is still a valid index into the loaded messages.
        if (viewModel != null && viewModel.getScrollPosition() >= 0 && viewModel.getScrollPosition() < MessageRepository.messages.size()) {
            messageList.scrollToPosition(viewModel.getScrollPosition());
        }

        // Set before super.onResume(), so markAsRead calls from the fetches above were skipped
        // while the flag was still false.
        isResumed = true;

        super.onResume();

    }

    /**
     * Walks visible rows from the second-to-last backward, so the newest message always keeps its
     * timestamp. An own sent text or picture sent within a minute of the item before it loses its
     * timestamp. Example: own items at 12:00:00, 12:00:30 and 12:05:00 hide only the 12:00:30
     * time.
     */
    @Override
    public void onReset() {
        // Hide the timestamps of own messages sent within a minute of the previous message
        if (messageAdapter == null) {
            return;
        }
        for (int i = messageAdapter.getItemCount() - 2; i >= 0; i--) {
            RecyclerView.ViewHolder vh = messageList.findViewHolderForAdapterPosition(i);
            ChatMessage debugMessage = messageAdapter.getMessage(i);

            if (vh == null || debugMessage == null) {
                continue;
            }
            // If it's a sent picture or text
            switch (vh.getItemViewType()) {
                case 0:
                    ChatAdapter.SentTextViewHolder textHolder = (ChatAdapter.SentTextViewHolder) vh;
                    if (isFromMe(debugMessage) && isWithinMinute(debugMessage, i)) {
                        View timestamp = textHolder.itemView.findViewById(R.id.text_message_time);
                        timestamp.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    ChatAdapter.SentPictureViewHolder pictureHolder = (ChatAdapter.SentPictureViewHolder) vh;
                    if (isFromMe(debugMessage) && isWithinMinute(debugMessage, i)) {
                        View timestamp = pictureHolder.itemView.findViewById(R.id.send_picture_status);
                        timestamp.setVisibility(View.GONE);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A rename is allowed only once messages exist, which implies the server session exists. The
     * trimmed name updates sessionName and the chat title and is sent in the background.
     */
    public void renameDialog() {
        if (getContext() == null) {

            return;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getText(R.string.enter_new_group_name));
        final EditText input = new EditText(getContext());
        builder.setView(input);
        builder.setPositiveButton(getResources().getText(R.string.set_name), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (MessageRepository.messages != null && !MessageRepository.messages.isEmpty()) {

                    sessionName = input.getText().toString().trim();

                    renameGroup(sessionName);

                    ((LinphoneActivity) getActivity()).setChatTitle(sessionName);

                } else {

                    showError(getString(R.string.must_send_msg_before_rename));

                }

            }
        });

        builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        builder.setCancelable(false).show();

    }

    /**
     * Handles media inserted from the keyboard. requestPermission grants temporary read access to
     * the content URI before its type is read and the media sent.
     */
    @Override
    public void onMediaPicked(androidx.core.view.inputmethod.InputContentInfoCompat media) {

        media.requestPermission();

        Uri mediaUri = media.getContentUri();
        ContentResolver cR = getContext().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(cR.getType(mediaUri));
        handleMediaUri(mediaUri, mediaUri.getPath(), extension);

    }

    /**
     * Passes the other members, the full list, the session id and SMS mode to the add-participants
     * dialog.
     */
    public void openAddParticipants() {

        Bundle args = new Bundle();

        args.putStringArrayList("participants", getOtherParticipants());

        args.putString("", sessionId);

        args.putBoolean("SMS Group", isSmsMode);

        args.putStringArrayList("already in convo", participants);

        AddParticipantsFragment fragment = new AddParticipantsFragment();
        fragment.setArguments(args);
        fragment.show(getActivity().getSupportFragmentManager(), "AddParticipantsFragment");

    }

    /**
     * Marks the URI selected so timestamp refreshes leave its row alone, and records the payload
     * in pendingImageData. In SMS mode it uploads as "mms" from smsNumber; otherwise it uploads as
     * "chat-media" with an empty sender number. The destination is the stripped contact number for
     * one-to-one chats and the extensions list for groups.
     */
    public void sendMedia(String encodedData, String type, Uri uri) {
        AttachmentStore.getInstance().addSelectedUri(uri);
        destinationNumber = contactNumber;

        pendingImageData = encodedData;

        if (destinationNumber.indexOf('@') > -1) {

            destinationNumber = contactNumber.substring(0, contactNumber.indexOf('@'));

        }

        if (isSmsMode) {
            AppLog.debug("ChatAndSMSDetailsFrag", "Number is cellular MMS participants " + (participants == null ? destinationNumber : getExtensionsString()));

            sendMmsRequest(smsNumber, participants == null ? destinationNumber : getExtensionsString(), encodedData, sessionId, "mms", type, uri);
        } else {

            AppLog.debug("ChatAndSMSDetailsFrag", "MMS participants " + (participants == null ? destinationNumber : getExtensionsString()));
            sendMmsRequest("", participants == null ? destinationNumber : getExtensionsString(), encodedData, sessionId, "chat-media", type, uri);
        }
    }

    /**
     * Called on the UI thread after each upload. It clears the duplicate guard, counts the
     * finished item and removes it from the selection. Half a second later it sends the next item,
     * provided the fragment is still attached and items remain.
     */
    public void advanceMediaQueueAsync() {
        pendingImageData = "";
        if (selectedMediaMap == null || selectedMediaMap.isEmpty()) {
            return;
        }
        selectedIndex++;
        selectedMediaMap.remove(selectedMedia);

        // The next item follows half a second later, without holding the main thread meanwhile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) sendNextMedia();
            }
        }, 500);
    }
}
