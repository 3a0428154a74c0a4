/*
 * Shows a chat conversation in a RecyclerView, choosing one of five row layouts for each message:
 * own text, others' text, own media, others' media, and group events. Grouping decides whether a
 * row starts a sender group and shows an avatar header, needs extra top padding, or ends a group
 * and shows its time or status. The header and padding flags are worked out ahead of time into
 * static maps keyed by position, and every path that changes the list rebuilds them. Media rows
 * keep per-message "downloaded" and "sent" flags in maps that the host can swap in and read back,
 * load their images asynchronously, and queue https downloads on a shared executor. A static
 * pendingScroll flag set by addMessage makes the last row's bind, or its finished image load, call
 * the Finishable once.
 */
package app.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.fragments.MMSFullscreenView;
import com.yokonetworks.yokomobile.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.call.AttachmentStore;
import app.call.ChatMessage;
import app.call.Finishable;
import app.call.Resettable;
import app.call.UriListener;
import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.UserSession;
import java.io.ByteArrayOutputStream;
import app.util.AppLog;
import app.util.TimeAgoFormatter;

import org.linphone.LinphoneActivity;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list that every position indexes into. The constructor replaces it with the caller's
     * list by reference, so adds and clears made here also change the caller's list.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    private final Activity activity;
    private final Finishable listener;
    private final Resettable statusListener;
    private final UriListener mmsActionListener;
    private final boolean showSenderNames;
    private final boolean useGreenBubble;
    /**
     * Keyed by message id. The first bind stores isDownloaded() || isImage(), and later binds
     * reuse that value instead of asking the message again.
     */
    private HashMap<String, Boolean> mediaStateById = new HashMap<>();
    /**
     * Keyed by the ChatMessage object itself. It is seeded from isMediaSent() on first bind and
     * later changed by updateMediaSentByUri and clearMediaSent. While it is true, the row shows
     * the spinner and a darkened picture.
     */
    private HashMap<ChatMessage, Boolean> mediaSentByMessage = new HashMap<>();
    /**
     * Static, so every adapter instance shares it, which is why the constructor clears it first.
     * Binds read it with get() and unbox the result, so each bound position must have an entry.
     */
    private static final HashMap<Integer, Boolean> showHeaders = new HashMap<>();
    /**
     * Gives a received row 100 px of top padding instead of 6. The constructor also sets it when
     * the next message is a minute or more later. The other rebuild paths use needsTopSpacing
     * alone.
     */
    private static final HashMap<Integer, Boolean> showTopSpacing = new HashMap<>();

    /**
     * Set by addMessage and cleared by addMessageAtStart. The first bind of the last position, or
     * that row's finished image load, also clears it and then calls listener.onFinished().
     */
    private static boolean pendingScroll = false;


    public ChatAdapter(ArrayList<ChatMessage> messages, Activity activity, Finishable listener,
            Resettable statusLister, UriListener mmsActionListener, boolean showSenderNames, boolean useGreenBubble) {
        this.messages = messages;
        this.activity = activity;
        this.listener = listener;
        this.statusListener = statusLister;
        this.mmsActionListener = mmsActionListener;
        this.showSenderNames = showSenderNames;
        this.useGreenBubble = useGreenBubble;

        // Entries are keyed by position, so leftovers from an earlier list or adapter would attach
        // to the wrong rows.
        showHeaders.clear();
        showTopSpacing.clear();
        // isWithinMinute compares a message with the next one and returns false for the last
        // index. So here the last row always gets top spacing.
        for (int i = 0; i < messages.size(); i++) {
            showHeaders.put(i, startsNewGroup(i,
                    messages.get(i).getSender(),
                    messages.get(i).getSenderNumber()));
            showTopSpacing.put(i, needsTopSpacing(i,
                    messages.get(i).getSender(),
                    messages.get(i).getSenderNumber()) || !isWithinMinute(i));
        }
    }


    @Override
    public int getItemViewType(int position) {

        ChatMessage message = messages.get(position);

        // A null entry maps to -1, which onCreateViewHolder sends to its default branch.
        if (message == null) {
            return -1;
        }

        // Text types are tested first and exclude event messages and participant notices. Media
        // rows are classified by sender alone, whatever their type. Everything left over, meaning
        // events and notices without media, becomes type 4.
        if (isNotSpecial(message) && isOwnMessage(message) && !isEventMessage(message) && !isAddNotice(message)) {
            AppLog.debug("getItemViewType", "0");
            return 0; //SENT_MESSAGE;
        } else if (isNotSpecial(message) && !isOwnMessage(message) && !isEventMessage(message) && !isAddNotice(message)) {
            AppLog.debug("getItemViewType", "1");
            return 1; //RECEIVED_MESSAGE;
        } else if (isSpecialMessage(message) && isOwnMessage(message)) {
            AppLog.debug("getItemViewType", "2");
            return 2; //SENT_MEDIA;
        } else if (isSpecialMessage(message) && !isOwnMessage(message)) {
            AppLog.debug("getItemViewType", "4");
            return 3; //RECEIVED_MEDIA;
        } else {
            return 4; //EVENT MESSAGE
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The case numbers must match the values returned by getItemViewType. Each case inflates
        // its layout without attaching it to the parent.
        switch (viewType) {
            case 0:
                View sentView = LayoutInflater.from(activity)
                        .inflate(R.layout.item_chat_message_sent, parent, false);
                return new SentTextViewHolder(sentView);
            case 1:
                View receivedView = LayoutInflater.from(activity)
                        .inflate(R.layout.item_chat_message_received, parent, false);
                return new ReceivedTextViewHolder(receivedView);

                //EVENT_MESSAGE IS VIEW TYPE 4
            case 4:
                    View eventView = LayoutInflater.from(activity)
                         .inflate(R.layout.group_chat_status_update, parent, false);
                    return new GroupUpdateViewHolder(eventView);


            case 2:

                View picSentView = LayoutInflater.from(activity)
                        .inflate(R.layout.mms_picture_view, parent, false);
                return new SentPictureViewHolder(picSentView);

            case 3:
                View picReceivedView = LayoutInflater.from(activity)
                        .inflate(R.layout.mms_picture_view_received, parent, false);
                return new ReceivedPictureViewHolder(picReceivedView);

            default:
                return new SentTextViewHolder(null);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AppLog.debug("onBindViewHolder", "true");
        final ChatMessage message = messages.get(position);

        // Dispatch recomputes the type from the message instead of checking the holder's class.
        // Both come from the same message, so the casts in the bind methods line up.
        if (getItemViewType(position) == 0) {
            bindTextSent(holder, position, message);
        } else if (getItemViewType(position) == 1) {
            bindTextReceived(holder, position, message);
        } else if (getItemViewType(position) == 2) {
            bindMediaSent(holder, position, message);
        } else if (getItemViewType(position) == 3) {
            bindMediaReceived(holder, position, message);
        } else {
            bindStatusUpdate(holder, position, message);
        }
    }


    private void bindTextSent(RecyclerView.ViewHolder holder, int position, final ChatMessage message) {
        AppLog.debug("Message sent", message.getBody().toCharArray().toString());

        // linkify wraps any URLs in clickable spans, and LinkMovementMethod is what lets taps
        // reach those spans. Any exception, such as a null body, is caught, and the view keeps the
        // text it already had.
        try {
            ((SentTextViewHolder)holder).body.setText(linkify(message.getBody().trim()));
            ((SentTextViewHolder)holder).body.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The time is shown only on the last row of a group, as decided by isGroupEnd.
        if (isGroupEnd(position)) {
            ((SentTextViewHolder)holder).time.setVisibility(View.VISIBLE);
            ((SentTextViewHolder)holder).time.setText(TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), activity));
        } else {
            ((SentTextViewHolder)holder).time.setVisibility(View.GONE);
        }

        // The flag is cleared before the callback, so a later rebind of the same row does not call
        // onFinished again.
        if (position == messages.size() - 1 && pendingScroll) {
            pendingScroll = false;
            listener.onFinished();
        }

        // The bubble colour for sent text is fixed per adapter by the constructor's useGreenBubble
        // flag.
        if (useGreenBubble) {
            ((SentTextViewHolder)holder).bubble.setBackground(ContextCompat
                    .getDrawable(activity, R.drawable.chat_rounded_rectangle_green));
        } else {
            ((SentTextViewHolder)holder).bubble.setBackground(ContextCompat
                    .getDrawable(activity, R.drawable.chat_rounded_rectangle_orange));
        }

        ((SentTextViewHolder)holder).bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Both the bubble and the body copy the body text on long click, labelled with the
                // current user's name. Returning true consumes the long click.
                String originAddress = activity.getString(R.string.message_from) + " " + UserSession.getUserName();
                copyToClipboard(originAddress, message.getBody());
                return true;
            }
        });

        ((SentTextViewHolder)holder).body.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                String originAddress = activity.getString(R.string.message_from) + " " + UserSession.getUserName();
                copyToClipboard(originAddress, message.getBody());
                return true;
            }
        });
    }


    private void bindMediaSent(RecyclerView.ViewHolder holder, int position, ChatMessage message) {

        // Only the first bind sets the value. For example, a message that is not downloaded but
        // isImage() is cached as true and stays true on later binds.
        if (!mediaStateById.containsKey(message.getId())) {
            mediaStateById.put(message.getId(), (message.isDownloaded() || message.isImage()));
        }

        // Cached the same way. The value can later change only through updateMediaSentByUri,
        // clearMediaSent, or a map swapped in by the host.
        if (!mediaSentByMessage.containsKey(message)) {
            mediaSentByMessage.put(message, message.isMediaSent());
        }

        ((SentPictureViewHolder)holder).downloaded = mediaStateById.get(message.getId());

        // Clips the picture to corners with a 24 px radius. The outline reads the view's current
        // size each time it is asked.
        ViewOutlineProvider roundOutline = new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline ol) {
                ol.setRoundRect(0,0,view.getWidth(), view.getHeight(), 24);
            }
        };

        ((SentPictureViewHolder)holder).picture.setOutlineProvider(roundOutline);
        ((SentPictureViewHolder)holder).picture.setClipToOutline(true);

        // While the sent flag is true, the picture is darkened with half-alpha black (alpha 0x7f)
        // and the spinner is shown. Otherwise the filter is removed.
        if (mediaSentByMessage.get(message)) {
            ((SentPictureViewHolder)holder).progressSpinner.setVisibility(View.VISIBLE);
            ((SentPictureViewHolder)holder).picture.setColorFilter(0x7f000000, PorterDuff.Mode.DARKEN);
        } else {
            ((SentPictureViewHolder)holder).progressSpinner.setVisibility(View.INVISIBLE);
            ((SentPictureViewHolder)holder).picture.setColorFilter(null);
        }


        int overrideWidth;
        int overrideHeight;

        // A zero media dimension falls back to the ImageView's current size. That size is also 0
        // before the view's first layout.
        if (message.getMediaWidth() == 0) {
            overrideWidth = ((SentPictureViewHolder)holder).picture.getWidth();
        } else {
            overrideWidth = message.getMediaWidth();
        }

        if (message.getMediaHeight() == 0) {
            overrideHeight = ((SentPictureViewHolder)holder).picture.getHeight();
        } else {
            overrideHeight = message.getMediaHeight();
        }


        AppLog.debug("Media Sent isPhoto", "Position: " + position + ", " + (message.isDownloaded() || message.isImage()));
        // Downloaded media hides the play circle. Media that is not downloaded keeps the dark
        // overlay and play circle in the else branch.
        if (message.isDownloaded()) {

            AppLog.debug("Is downloaded", "" + (message.getMediaUrl() != null && message.getMediaUrl().contains("http")));
            ((SentPictureViewHolder)holder).playCircle.setVisibility(View.INVISIBLE);
            if (!mediaSentByMessage.get(message) &&
                    !AttachmentStore.getInstance().hasAttachmentWithUri(message.getMediaUri())) {
                ((SentPictureViewHolder) holder).picture.setColorFilter(null);
            }

            // onResourceReady returns false, so the image loader still sets the drawable. The
            // callback exists only to fire the pending scroll once the last row's image has
            // arrived and changed its height.
            ImageLoader.ImageRequestBuilder builder = new ImageLoader
                    .ImageRequestBuilder(activity)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource , Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (position == messages.size() - 1 && pendingScroll) {
                                pendingScroll = false;
                                listener.onFinished();
                            }
                            return false;
                        }
                    })
                    .options(new RequestOptions()
                            .override(overrideWidth, overrideHeight))
                    .into(((SentPictureViewHolder)holder).picture);

            // A local URI, when present, is loaded in preference to the remote URL.
            if (message.getMediaUri() != null) {
                ImageLoader.load(builder.fromUri(message.getMediaUri()));
            } else {
                ImageLoader.load(builder.fromUrl(message.getMediaUrl()));
            }
        } else {
            ((SentPictureViewHolder)holder).picture.setColorFilter(0x7f000000, PorterDuff.Mode.DARKEN);
            ((SentPictureViewHolder)holder).playCircle.setVisibility(View.VISIBLE);

            // This branch has no listener, so a non-downloaded last row never fires the pending
            // scroll from here. Its text-free bind does not fire it either.
            ImageLoader.ImageRequestBuilder builder = new ImageLoader
                    .ImageRequestBuilder(activity)
                    .options(new RequestOptions()
                            .override(overrideWidth, overrideHeight))
                    .into(((SentPictureViewHolder)holder).picture);

            if (message.getMediaUri() != null) {
                ImageLoader.load(builder.fromUri(message.getMediaUri()));
            } else {
                ImageLoader.load(builder.fromUrl(message.getMediaUrl()));
            }
        }


        AppLog.debug("Message URL", message.getMediaUrl());
        if(isHttpsMedia(message)) {
            downloadMedia(message.getMediaUrl(), message.getTimestamp(), message.getMimeType());
            ((SentPictureViewHolder)holder).picture.setClickable(true);

            message.setLocalPath(getMediaFilePath(message.getTimestamp(), message.getMimeType()));
        } else {
            ((SentPictureViewHolder)holder).picture.setClickable(true);
        }


        // Show time and status of the last item of a group
        if (isGroupEnd(position)) {
            ((SentPictureViewHolder)holder).sendStatus.setVisibility(View.VISIBLE);

            // The status is chosen in order. If the sent flag is false, the time is shown. If
            // AttachmentStore reports the URI as pending, "compressing" is shown. If the store has
            // no attachment for the URI, "sending" is shown. Otherwise the red "failed" text is
            // shown.
            if (!mediaSentByMessage.get(message)) {
                ((SentPictureViewHolder)holder).sendStatus.setTextColor(ContextCompat
                        .getColor(activity, R.color.grey_color));
                ((SentPictureViewHolder)holder).sendStatus
                        .setText(TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), activity));
            } else if (AttachmentStore.getInstance().isPending(message.getMediaUri())) {
                ((SentPictureViewHolder)holder).sendStatus.setTextColor(ContextCompat
                        .getColor(activity, R.color.grey_color));
                ((SentPictureViewHolder)holder).sendStatus
                        .setText(activity.getString(R.string.compressing_video));
            } else if (!AttachmentStore.getInstance().hasAttachmentWithUri(message.getMediaUri())) {
                ((SentPictureViewHolder)holder).sendStatus.setTextColor(ContextCompat
                        .getColor(activity, R.color.grey_color));
                ((SentPictureViewHolder)holder).sendStatus
                        .setText(activity.getString(R.string.sending));
            } else {
                ((SentPictureViewHolder)holder).sendStatus.setTextColor(ContextCompat
                        .getColor(activity, R.color.red));
                ((SentPictureViewHolder)holder).sendStatus
                        .setText(activity.getString(R.string.failed_to_send_mms));
            }
        } else {
            ((SentPictureViewHolder)holder).sendStatus.setVisibility(View.GONE);
        }

        ((SentPictureViewHolder)holder).mediaUri = message.getMediaUri();

        ((SentPictureViewHolder)holder).picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AttachmentStore still holds the attachment, the tap hands its URI to
                // mmsActionListener, if one was given. Otherwise it opens the fullscreen viewer
                // with extras whose keys it must read back unchanged.
                if (AttachmentStore.getInstance().hasAttachmentWithUri(message.getMediaUri())) {
                    if (mmsActionListener != null) {
                        mmsActionListener.onUri(message.getMediaUri());
                    }
                } else {
                Intent i = new Intent(activity, MMSFullscreenView.class);
                i.putExtra("url", message.getMediaUrl());
                i.putExtra("timestamp", message.getTimestamp());
                i.putExtra("isPhoto", message.isDownloaded());
                i.putExtra("mime", message.getMimeType());
                if (message.getMediaUri() != null) {
                    i.putExtra("uri", message.getMediaUri().toString());
                }
                i.putExtra("mediaSent", message.isMediaSent());
                activity.startActivity(i);
                }
            }
        });
    }

    /**
     * Updates every message whose media URI equals the given one. It does not notify the
     * RecyclerView, so callers must refresh the rows themselves. A null URI is ignored.
     */
    public void updateMediaSentByUri(Uri uri, boolean mediaSent) {
        if (uri == null) {
            return;
        }
        for (ChatMessage msg : messages) {
            if (msg.getMediaUri() != null && msg.getMediaUri().equals(uri)) {
                mediaSentByMessage.put(msg, mediaSent);
            }
        }
    }


    private void bindTextReceived(RecyclerView.ViewHolder holder, int position, final ChatMessage message) {

        AppLog.debug("Message Received Debug", message.getDebugInfo());

        // Despite its name, this holds the sender's account avatar URL, or "" when no account
        // matches.
        String filePath = getContactLabel(message.getSender());

        AppLog.debug("Message received", message.getBody().toCharArray().toString());

        // Strips everything from "@" onward, so "1001@host" becomes "1001". A null or empty result
        // falls back to the sender number for the contact lookup.
        String displayName = message.getSender();
        if (displayName != null && displayName.contains("@")) {
            displayName = displayName.substring(0, displayName.indexOf("@"));
        }
        Contact contactRecip = ContactUtility.findContact(displayName == null || displayName.equals("") ? message.getSenderNumber() : displayName);

        // Presence indicators appear only for an Account whose status is not -1. Status 0 is
        // green, 1 is grey and 2 is red. Any other value leaves the border drawable from the
        // holder's previous bind.
        if (contactRecip instanceof Account && ((Account) contactRecip).getPresenceStatus() != -1) {

            ((ReceivedTextViewHolder)holder).callAvailability.setVisibility(View.VISIBLE);
            ((ReceivedTextViewHolder)holder).border.setVisibility(View.VISIBLE);

            // Starred contacts also get the left border and the chat-availability icon.
            if (contactRecip.isStarred(activity)) {
                ((ReceivedTextViewHolder)holder).leftBorder.setVisibility(View.VISIBLE);
                ((ReceivedTextViewHolder)holder).chatAvailability.setVisibility(View.VISIBLE);
            } else {
                ((ReceivedTextViewHolder)holder).leftBorder.setVisibility(View.GONE);
                ((ReceivedTextViewHolder)holder).chatAvailability.setVisibility(View.GONE);
            }

            switch(((Account)contactRecip).getPresenceStatus()) {
                case 0:
                    ((ReceivedTextViewHolder)holder).border.setImageDrawable(new ColorDrawable(0xFF00AA00)); //green
                    break;
                case 1:
                    ((ReceivedTextViewHolder)holder).border.setImageDrawable(new ColorDrawable(0xFF999999)); //grey
                    break;
                case 2:
                    ((ReceivedTextViewHolder)holder).border.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;
            }

        } else {
            ((ReceivedTextViewHolder)holder).chatAvailability.setVisibility(View.GONE);
            ((ReceivedTextViewHolder)holder).leftBorder.setVisibility(View.GONE);
            ((ReceivedTextViewHolder)holder).border.setVisibility(View.GONE);
            ((ReceivedTextViewHolder)holder).callAvailability.setVisibility(View.GONE);



        }
        try {
            ((ReceivedTextViewHolder)holder).body.setText(linkify(message.getBody().trim()));
            ((ReceivedTextViewHolder)holder).body.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = message.getSender();
        String number = message.getSenderNumber();

        // The time is shown only on the last row of a group.
        if (isGroupEnd(position)) {
            ((ReceivedTextViewHolder)holder).time.setVisibility(View.VISIBLE);

            // With sender names on, the line is the bold resolved name, a middle dot, then the
            // relative time.
            if (showSenderNames) {
                Spanned senderName = Html.fromHtml("<b>" + getSenderDisplayName(name, number, activity) + "</b> \u00b7 " +
                        TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), activity));
                ((ReceivedTextViewHolder)holder).time.setText(senderName);
            } else {
                ((ReceivedTextViewHolder)holder).time.setText(TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), activity));
            }
        } else {
            ((ReceivedTextViewHolder)holder).time.setVisibility(View.GONE);
        }

        ((ReceivedTextViewHolder)holder).gravatar.setOnClickListener(new View.OnClickListener() {
            // Opening the contact casts the activity to LinphoneActivity, so this adapter needs
            // that activity as its host.
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    ((LinphoneActivity) activity).openContact(contactRecip);
                }
            }
        });

        // The padding values are in pixels, not dp, because setPaddingRelative takes pixels.
        if (showTopSpacing.get(position)) {
            ((ReceivedTextViewHolder)holder).textParent.setPaddingRelative(0, 100, 0, 0);
        } else {
            ((ReceivedTextViewHolder)holder).textParent.setPaddingRelative(0, 6, 0, 0);
        }

        // Only a row that starts a group gets the avatar and the tailed bubble. The other rows set
        // the avatar INVISIBLE rather than GONE, so the space is kept and the bubbles stay aligned
        // under the header.
        if (showHeaders.get(position)) {
            ((ReceivedTextViewHolder)holder).receivedGravatar.setVisibility(View.VISIBLE);
            ((ReceivedTextViewHolder)holder).receivedBubble.setBackground(ContextCompat
                    .getDrawable(activity, R.drawable.chat_rounded_rect_tail_white));
            ((ReceivedTextViewHolder)holder).body.setPadding((int)dpToPx(12f), 0, 0, 0);


            // A remote avatar is tried only when there is a URL and ImageLoader.canLoad allows it.
            // If loading fails, the row shows the initials over a grey circle, or the default
            // image when there are no initials.
            if (filePath != null && !filePath.equals("") && ImageLoader.canLoad(activity)) {

                    ((ReceivedTextViewHolder)holder).initials.setVisibility(View.GONE);
                    final String initialsText = contactRecip != null ? contactRecip.getInitials(activity) : "";

                    ImageLoader.load(new ImageLoader.ImageRequestBuilder(activity)
                            .fromUrl(filePath)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                        Target<Drawable> target,
                                        boolean isFirstResource) {

                                    // This runs after the load fails. Returning false lets the
                                    // image loader also apply any error placeholder it has been
                                    // given.
                                    if (initialsText != null && !initialsText.equals("")) {
                                        ((ReceivedTextViewHolder)holder).gravatar.setImageResource(R.color.grey_icon_background);
                                        ((ReceivedTextViewHolder)holder).initials.setVisibility(View.VISIBLE);
                                        ((ReceivedTextViewHolder)holder).initials.setText(initialsText);
                                        ((ReceivedTextViewHolder)holder).initials.bringToFront();
                                    } else {
                                        ((ReceivedTextViewHolder) holder).gravatar.setImageResource(R.drawable.gravitar_default);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource,
                                        Object model, Target<Drawable> target,
                                        DataSource dataSource,
                                        boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(((ReceivedTextViewHolder)holder).gravatar));
            } else if (contactRecip != null && contactRecip.getInitials(activity) != null && !contactRecip.getInitials(activity).equals("")) {
                ((ReceivedTextViewHolder)holder).initials.setVisibility(View.VISIBLE);
                ((ReceivedTextViewHolder)holder).initials.setText(contactRecip.getInitials(activity));
            } else {
                ((ReceivedTextViewHolder)holder).initials.setVisibility(View.GONE);
                ((ReceivedTextViewHolder)holder).gravatar.setImageResource(R.drawable.gravitar_default);
            }
        } else {
            ((ReceivedTextViewHolder)holder).receivedBubble.setBackground(ContextCompat
                    .getDrawable(activity, R.drawable.chat_rounded_rectangle_grey));
            ((ReceivedTextViewHolder)holder).receivedGravatar.setVisibility(View.INVISIBLE);
            ((ReceivedTextViewHolder)holder).body.setPadding((int)dpToPx(12f), 0, 0, 0);
        }


        // Handled here as well, so a received text as the last row can finish the pending scroll.
        if (position == messages.size() - 1 && pendingScroll) {
            pendingScroll = false;
            listener.onFinished();
        }

        ((ReceivedTextViewHolder)holder).receivedBubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The clipboard label uses the sender, or the sender number when the sender is
                // null or empty.
                String name = (message.getSender() != null && !message.getSender().equals(""))
                        ? message.getSender() : message.getSenderNumber();
                String originAddress = activity.getString(R.string.message_from) + " " + name;
                copyToClipboard(originAddress, message.getBody());
                return true;
            }
        });

        ((ReceivedTextViewHolder)holder).body.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String name = (message.getSender() != null && !message.getSender().equals(""))
                        ? message.getSender() : message.getSenderNumber();
                String originAddress = activity.getString(R.string.message_from) + " " + name;
                copyToClipboard(originAddress, message.getBody());
                return true;
            }
        });
    }

    private void bindMediaReceived(RecyclerView.ViewHolder holder, int position, final ChatMessage message) {
        
        // Same contact and presence handling as bindTextReceived, applied to the media row's
        // views.
        String filePath = getContactLabel(message.getSender());

        String displayName = message.getSender();
        if (displayName != null && displayName.contains("@")) {
            displayName = displayName.substring(0, displayName.indexOf("@"));
        }

        // The lookup key is the sender without its domain, or the sender number when that is
        // empty.
        Contact contactRecip = ContactUtility.findContact(displayName == null || displayName.equals("") ? message.getSenderNumber() : displayName);

        if (contactRecip instanceof Account && ((Account) contactRecip).getPresenceStatus() != -1) {

            ((ReceivedPictureViewHolder)holder).callAvailability.setVisibility(View.VISIBLE);
            ((ReceivedPictureViewHolder)holder).border.setVisibility(View.VISIBLE);

            if (contactRecip.isStarred(activity)) {
                ((ReceivedPictureViewHolder)holder).leftBorder.setVisibility(View.VISIBLE);
                ((ReceivedPictureViewHolder)holder).chatAvailability.setVisibility(View.VISIBLE);
            } else {

                ((ReceivedPictureViewHolder)holder).leftBorder.setVisibility(View.GONE);
                ((ReceivedPictureViewHolder)holder).chatAvailability.setVisibility(View.GONE);
            }

            switch(((Account)contactRecip).getPresenceStatus()) {
                case 0:
                    ((ReceivedPictureViewHolder)holder).border.setImageDrawable(new ColorDrawable(0xFF00AA00)); //green
                    break;
                case 1:
                    ((ReceivedPictureViewHolder)holder).border.setImageDrawable(new ColorDrawable(0xFF999999)); //grey
                    break;
                case 2:
                    ((ReceivedPictureViewHolder)holder).border.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;

            }
        } else {
            ((ReceivedPictureViewHolder)holder).chatAvailability.setVisibility(View.GONE);
            ((ReceivedPictureViewHolder)holder).leftBorder.setVisibility(View.GONE);
            ((ReceivedPictureViewHolder)holder).border.setVisibility(View.GONE);
            ((ReceivedPictureViewHolder)holder).callAvailability.setVisibility(View.GONE);

        }


        // Received media records only the downloaded state. The sent flag is not used for these
        // rows.
        if (!mediaStateById.containsKey(message.getId())) {
            mediaStateById.put(message.getId(), (message.isDownloaded() || message.isImage()));
        }

        // Here the padding goes on the bubble container, not on a text parent. It uses the same
        // 100 or 6 px.
        if (showTopSpacing.get(position)) {
            ((ReceivedPictureViewHolder)holder).receivedBubble.setPaddingRelative(0, 100, 0, 0);
        } else {
            ((ReceivedPictureViewHolder)holder).receivedBubble.setPaddingRelative(0, 6, 0, 0);
        }

        // A row that does not start a group hides the whole avatar layout as INVISIBLE, which
        // keeps its space so the pictures align.
        if (showHeaders.get(position)) {
            ((ReceivedPictureViewHolder)holder).gravatarLayout.setVisibility(View.VISIBLE);
            if (filePath != null && !filePath.equals("") && ImageLoader.canLoad(activity)) {

                    ((ReceivedPictureViewHolder)holder).initials.setVisibility(View.GONE);
                    final String initialsText = contactRecip != null ? contactRecip.getInitials(activity) : "";
                        ImageLoader.load(new ImageLoader.ImageRequestBuilder(activity)
                                .fromUrl(filePath)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        if (initialsText != null && !initialsText.equals("")) {
                                            ((ReceivedPictureViewHolder)holder).gravatarReceived.setImageResource(R.color.grey_icon_background);
                                            ((ReceivedPictureViewHolder)holder).initials.setVisibility(View.VISIBLE);
                                            ((ReceivedPictureViewHolder)holder).initials.setText(initialsText);
                                            ((ReceivedPictureViewHolder)holder).initials.bringToFront();
                                        } else {
                                            ((ReceivedPictureViewHolder)holder).gravatarReceived.setImageResource(R.drawable.gravitar_default);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource , Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                }).into(((ReceivedPictureViewHolder)holder).gravatarReceived));
            } else if (contactRecip != null && contactRecip.getInitials(activity) != null && !contactRecip.getInitials(activity).equals("")) {
                ((ReceivedPictureViewHolder)holder).initials.setVisibility(View.VISIBLE);
                ((ReceivedPictureViewHolder)holder).initials.setText(contactRecip.getInitials(activity));
            } else {
                ((ReceivedPictureViewHolder)holder).initials.setVisibility(View.GONE);
                ((ReceivedPictureViewHolder)holder).gravatarReceived.setImageResource(R.drawable.gravitar_default);
            }
        } else {
            ((ReceivedPictureViewHolder)holder).gravatarLayout.setVisibility(View.INVISIBLE);
        }


        ViewOutlineProvider roundOutline = new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline ol) {
                ol.setRoundRect(0,0,view.getWidth(), view.getHeight(), 24);
            }
        };

        ((ReceivedPictureViewHolder)holder).chatPicture.setOutlineProvider(roundOutline);
        ((ReceivedPictureViewHolder)holder).chatPicture.setClipToOutline(true);

        int overrideWidth;
        int overrideHeight;

        if (message.getMediaWidth() == 0) {
            overrideWidth = ((ReceivedPictureViewHolder)holder).chatPicture.getWidth();
        } else {
            overrideWidth = message.getMediaWidth();
        }

        if (message.getMediaHeight() == 0) {
            overrideHeight = ((ReceivedPictureViewHolder)holder).chatPicture.getHeight();
        } else {
            overrideHeight = message.getMediaHeight();
        }

        // Received media always loads from the remote URL, never from a local URI.
        if (message.isDownloaded()) {

            AppLog.debug("Is downloaded", "" + message.getMediaUrl().contains("http"));
            ((ReceivedPictureViewHolder)holder).chatPicture.setColorFilter(null);
            ((ReceivedPictureViewHolder)holder).playCircle.setVisibility(View.INVISIBLE);
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(activity)
                    .fromUrl(message.getMediaUrl())
                    .options(new RequestOptions()
                            .override(overrideWidth, overrideHeight))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Fires the pending scroll once the last row's image is ready, as in
                            // the sent-media path.
                            if (position == messages.size() - 1 && pendingScroll) {
                                pendingScroll = false;
                                listener.onFinished();
                            }
                            return false;
                        }
                    })
                    .into(((ReceivedPictureViewHolder)holder).chatPicture));
        } else {
            ((ReceivedPictureViewHolder)holder).chatPicture.setColorFilter(0x7f000000, PorterDuff.Mode.DARKEN);
            ((ReceivedPictureViewHolder)holder).playCircle.setVisibility(View.VISIBLE);
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(activity)
                    .fromUrl(message.getMediaUrl())
                    .options(new RequestOptions()
                            .override(overrideWidth, overrideHeight))
                    .into(((ReceivedPictureViewHolder)holder).chatPicture));
        }

        // Show time and status of the last item of a group
        if (isGroupEnd(position)) {
            ((ReceivedPictureViewHolder)holder).sendStatus.setVisibility(View.VISIBLE);

            // This status line carries only the time, with the sender name when names are on.
            // There is no delivery state for received media.
            if (showSenderNames) {
                Spanned senderName = Html.fromHtml("<b>" + getSenderDisplayName(message.getSender(), message.getSenderNumber(), activity) + "</b> \u00b7 " +
                        TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), activity));
                ((ReceivedPictureViewHolder)holder).sendStatus.setText(senderName);
            } else {
                ((ReceivedPictureViewHolder) holder).sendStatus
                        .setText(TimeAgoFormatter.formatTimeAgo(message.getTimestamp(), activity));
            }
        } else {
            ((ReceivedPictureViewHolder)holder).sendStatus.setVisibility(View.GONE);
        }


        ((ReceivedPictureViewHolder)holder).gravatarReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    ((LinphoneActivity) activity).openContact(contactRecip);
                }
            }
        });

        ((ReceivedPictureViewHolder)holder).chatPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, MMSFullscreenView.class);
                i.putExtra("url", message.getMediaUrl());
                i.putExtra("timestamp", message.getTimestamp());
                i.putExtra("isPhoto", message.isDownloaded());
                i.putExtra("mime", message.getMimeType());
                activity.startActivity(i);
            }
        });

        AppLog.debug("Message URL", message.getMediaUrl());
        // Same https download rule as sent media. The local path is recorded before the file
        // exists.
        if(isHttpsMedia(message)) {
            downloadMedia(message.getMediaUrl(), message.getTimestamp(), message.getMimeType());
            ((ReceivedPictureViewHolder)holder).chatPicture.setClickable(true);

            message.setLocalPath(getMediaFilePath(message.getTimestamp(), message.getMimeType()));
        } else {
            ((ReceivedPictureViewHolder)holder).chatPicture.setClickable(true);
        }
    }


    /**
     * Builds one line of text for a group event. The actor is the sender, and the affected party
     * is taken from the body and the target.
     */
    private void bindStatusUpdate(RecyclerView.ViewHolder holder, int position, ChatMessage message) { // view type 4

        String number;
        String message2;

        String sender = null;

        // Participant notices return before any text is set on the holder.
        if (!isParticipantNotice(message)) {
            number = message.getTarget();
            sender = message.getSender();

            // strips the domain part from the address
            if (sender.contains("@")) {
                // For example, "1001@host" becomes "1001" before the contact lookup.
                sender = sender.substring(0, sender.indexOf("@"));
            }

            Contact contactRecip = ContactUtility.findContact(sender);

            if (contactRecip == null) {
                message2 = message.getBody();
            } else {
                // Without a matching contact, the body is used as the actor text. A sender
                // containing the user's own name becomes the localized "you", or "You" when there
                // is no activity. Any other contact is shown by first name.
                message2 = sender.contains(UserSession.getUserName()) ? activity != null ? activity.getResources().getString(R.string.you) : "You" : contactRecip.getFirstName();
            }

        } else {

            AppLog.debug("Unwanted empty message", "returned");

            return;
        }



        ((GroupUpdateViewHolder)holder).text.setText(buildEventHtml(message, message2, number, getContactName(message.getBody())));

        // Lets an event row in last position finish the pending scroll.
        if (position == messages.size() - 1 && pendingScroll) {
            pendingScroll = false;
            listener.onFinished();
        }
    }

    /**
     * A row ends its group when it is last, when the next row is standalone, when the next message
     * is a minute or more later, or when the next message has a different sender. For example,
     * rows at 12:00:10 and 12:00:50 from one sender stay grouped, while 12:00:10 followed by
     * 12:01:20 (70 s apart) ends the group.
     */
    private boolean isGroupEnd(int position) {
        if (messages == null || messages.isEmpty() || position >= messages.size()) {
            return false;
        }

        if (position == messages.size() - 1) {
            return true;
        }

        // if next item is standalone, break
        if (isNextStandalone(position)) {
            return true;
        }

        // if current item is different time, break
        if (!isWithinMinute(position)) {
            return true;
        }

        // Returns true if current item is different sender from next item
        String sender = messages.get(position).getSender();
        String senderNumber = messages.get(position).getSenderNumber();

        // When the sender is empty, the sender numbers of the two rows are compared instead.
        if (sender == null || sender.equals("")) {
            return !senderNumber.equals(messages.get(position + 1).getSenderNumber());
        } else {
            return !sender.equals(messages.get(position + 1).getSender());
        }
    }

    /**
     * A new group starts at position 0, after a message whose sender contains the current user's
     * name, after an event or participant notice, or when the sender (or the number, if the sender
     * is empty) differs from the previous one.
     */
    private boolean startsNewGroup(int position, String sender, String senderNumber) {
        // return true for first item
        if (position == 0) {
            return true;
        }

        ChatMessage lastMessage = messages.get(position - 1);

        if (lastMessage.getSender() != null && lastMessage.getSender().contains(UserSession.getUserName())) {
            return true;
        }

        // if last item is an add notice or a group event
        if (isAddNotice(lastMessage) || isEventMessage(lastMessage)) {
            return true;
        }

        if (sender == null || sender.equals("")) {
            return !senderNumber.equals(lastMessage.getSenderNumber());
        } else {
            return !sender.equals(lastMessage.getSender());
        }
    }

    /**
     * Unlike startsNewGroup, a previous message of the user's own does not count on its own.
     * Position 0 and rows after events or notices never get top spacing.
     */
    private boolean needsTopSpacing(int position, String sender, String senderNumber) {
        if (position == 0) {
            return false;
        }

        ChatMessage lastMessage = messages.get(position - 1);

        if (isAddNotice(lastMessage) || isEventMessage(lastMessage)) {
            return false;
        }

        if (sender == null || sender.equals("")) {
            return !senderNumber.equals(lastMessage.getSenderNumber());
        } else {
            return !sender.equals(lastMessage.getSender());
        }
    }

    private boolean isHttpsMedia(ChatMessage message) {
        return message.getMediaUrl() != null && message.getMediaUrl().contains("https://");
    }

    /**
     * Compares this message with the next one, both parsed as "yyyy-MM-dd HH:mm:ss" in GMT. For
     * example, 12:00:00 then 12:00:59 is 59000 ms, so the result is true, while 12:00:00 then
     * 12:01:00 is 60000 ms, so it is false. A next message that is earlier also counts as within a
     * minute. The last position and unparsable timestamps return false.
     */
    private boolean isWithinMinute(int position) {
        if (position == messages.size() - 1) {
            return false;
        }

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String inputDateStrLater = messages.get(position + 1).getTimestamp();
        String inputDateStrEarlier = messages.get(position).getTimestamp();
        Date dateLater;
        Date dateEarlier;

        boolean withinMin = true;

        try {
            dateLater = sdf.parse(inputDateStrLater);
            dateEarlier = sdf.parse(inputDateStrEarlier);

            long difference = dateLater.getTime() - dateEarlier.getTime();
            if (difference >= 60000) {
                withinMin = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return withinMin;
    }

    /**
     * A message with a sender is the user's own when the sender equals the user's address,
     * ignoring case. Without a sender, the sender number must be one of the user's SMS numbers.
     */
    private boolean isOwnMessage(ChatMessage message) {
        if (message.getSender() == null || message.getSender().equals("")) {
            return isInContactList(message.getSenderNumber());
        } else {
            return message.getSender().equalsIgnoreCase(UserSession.getUserAddress());
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    private boolean isNotSpecial(ChatMessage message) {
        return !isSpecialMessage(message);
    }

    /**
     * A row counts as media if it is downloaded, is a video, or has any media URL.
     */
    private boolean isSpecialMessage(ChatMessage message) {
        return message.isDownloaded() || message.isVideo() || message.getMediaUrl() != null;

    }

    private boolean isInContactList(String number) {

        // Returns false when the session's SMS number list is null or empty. Otherwise it looks
        // for an exact string match.
        if (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {

            for (ContactNumber cn : UserSession.instance.getSmsNumbers()) {

                if (cn.getNumber().equals(number)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNextStandalone(int position) {
        ChatMessage nextMessage = messages.get(position + 1);
        return !isSpecialMessage(nextMessage) && !isNotSpecial(nextMessage);
    }


    /**
     * These two types are the rows that bindStatusUpdate leaves without text.
     */
    private boolean isParticipantNotice(ChatMessage message) {
        return message.getType().equals("chat-participant-remove-notification") || message.getType().equals("chat-participant-add-notification");
    }

    /**
     * These four types are the ones buildEventHtml has templates for.
     */
    private boolean isEventMessage(ChatMessage message) {
        return message.getType().equals("chat-name-change") || message.getType().equals("chat-participant-remove") || message.getType().equals("chat-participant-add") || message.getType().equals("chat-participant-leave");
    }

    private boolean isAddNotice(ChatMessage message) {
        return message.getType().equals("chat-participant-remove-notification") || message.getType().equals("chat-participant-add-notification");
    }

    /**
     * Queues the download on LinphoneActivity's shared executor and returns true at once, whatever
     * the outcome. The file goes to <external pictures dir>/ChatApp/Media/<timestamp>.<mime
     * subtype>, and failures are only logged.
     */
    private boolean downloadMedia(final String downloadUrl, final String fileName, final String extension) {

        LinphoneActivity.executor.submit(new Runnable() {

            @Override
            public void run() {

                File rootPath;

                try {

                    // getExternalFilesDir can return null when external storage is unavailable.
                    // The resulting exception ends in the catch block below.
                    rootPath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File downloadFileDirPath = new File(rootPath.getAbsolutePath() + "/ChatApp/Media");

                    if (!downloadFileDirPath.exists()) {
                        downloadFileDirPath.mkdirs();
                    }

                    URL Url = new URL(downloadUrl);
                    // For example, timestamp "T" with mime "image/jpeg" gives the file "T.jpeg",
                    // the same name that getMediaFilePath builds.
                    File outputFile = new File(downloadFileDirPath, (fileName + "." + extensionOf(extension)));

                    // Timestamps are used as file names, so the resolved file must stay inside the
                    // media directory. A name containing "../" is refused here.
                    if (!isInsideDirectory(downloadFileDirPath, outputFile)) {
                        AppLog.debug("DownloadManager", "Error: invalid file name " + fileName + "." + extension);
                        return;
                    }

                    long beforeTime = System.currentTimeMillis();

                    AppLog.debug("DownloadManager", "download url:" + downloadUrl);
                    AppLog.debug("DownloadManager", "download file name:" + fileName + "." + extension);

                    // Reads the whole response into memory one byte at a time through the buffer,
                    // then writes the file in a single call. Any existing file with that name is
                    // overwritten.
                    InputStream is = Url.openConnection().getInputStream();
                    BufferedInputStream inStream = new BufferedInputStream(is);
                    ByteArrayOutputStream baf = new ByteArrayOutputStream(5000);

                    int current = 0;

                    while ((current = inStream.read()) != -1) {
                        baf.write((byte) current);
                    }

                    // write the downloaded bytes to the file
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    fos.write(baf.toByteArray());
                    fos.flush();
                    fos.close();
                    AppLog.debug("DownloadManager", "download ready in"
                            + ((System.currentTimeMillis() - beforeTime) / 1000) + "sec");

                } catch (Exception e) {
                    AppLog.debug("DownloadManager", "Error:" + e);
                }

            }
        });


        return true;
    }

    /**
     * Returns the text after the last '/'. For example, "video/mp4" gives "mp4", and a value with
     * no slash is returned whole. A null mime type returns null, which string concatenation turns
     * into ".null".
     */
    private static String extensionOf(String mimeType) {
        return mimeType == null ? null : mimeType.substring(mimeType.lastIndexOf('/') + 1);
    }

    /**
     * The separator is appended so that a sibling such as ".../MediaX/f" cannot pass as being
     * inside ".../Media". Canonical paths resolve ".." segments and symlinks before the
     * comparison.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Replaces the map by reference, so the host and the adapter share one object from then on.
     * The existing rows are not rebound.
     */
    public void setMediaStateById (HashMap<String, Boolean> map) {
        mediaStateById = map;
    }
    
    /**
     * Same sharing as setMediaStateById. The keys are ChatMessage objects, so they must be the
     * same instances (or equal ones) that this adapter binds.
     */
    public void setMediaSentByMessage (HashMap<ChatMessage, Boolean> map) {
        mediaSentByMessage = map;
    }

    /**
     * Only the last index passes both bounds. With 5 messages, only index 4 is cleared. The change
     * shows at the next bind, because nothing is notified here.
     */
    public void clearMediaSent(int index) {
        if (index >= messages.size() - 1 && index < messages.size()) {
            mediaSentByMessage.put(messages.get(index), false);
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller reach the adapter directly.
     */
    public HashMap<ChatMessage, Boolean> getMediaSentByMessage() {
        return mediaSentByMessage;
    }

    public HashMap<String, Boolean> getMediaStateById() {
        return mediaStateById;
    }

    /**
     * Appends a message and arranges for its bind to trigger the Finishable once.
     */
    public void addMessage(ChatMessage message) {
        pendingScroll = true;
        messages.add(message);

        // Flags are computed only for the new last index. The previous row's group end depends on
        // its new neighbour and is worked out at bind time, so notifyDataSetChanged rebinds every
        // row. statusListener is reset afterwards.
        notifyItemRangeInserted(messages.size() - 1, 1);
        //check grouping of last item
        int lastIndex = messages.size() - 1;

        showHeaders.put(lastIndex, startsNewGroup(lastIndex,
                messages.get(lastIndex).getSender(),
                messages.get(lastIndex).getSenderNumber()));
        showTopSpacing.put(lastIndex, needsTopSpacing(lastIndex,
                messages.get(lastIndex).getSender(),
                messages.get(lastIndex).getSenderNumber()));
        notifyDataSetChanged();
        if (statusListener != null) {
            statusListener.onReset();
        }

    }

    /**
     * Prepending clears pendingScroll, so loading older history does not fire the scroll callback.
     * Every position shifts up by one, so both maps are rebuilt from scratch.
     */
    public void addMessageAtStart(ChatMessage message) {
        pendingScroll = false;
        messages.add(0, message);
        notifyItemRangeInserted(0, 1);

        // positions shift, so recompute grouping for every item
        showHeaders.clear();
        showTopSpacing.clear();
        for (int i = 0; i < messages.size(); i++) {
            showHeaders.put(i, startsNewGroup(i,
                    messages.get(i).getSender(),
                    messages.get(i).getSenderNumber()));
            showTopSpacing.put(i, needsTopSpacing(i,
                    messages.get(i).getSender(),
                    messages.get(i).getSenderNumber()));
        }
    }

    /**
     * Empties the shared list and all grouping and media state, including maps the host may have
     * passed in. It then reports the old length as removed.
     */
    public void clearMessages() {
        int length = messages.size();
        messages.clear();
        showTopSpacing.clear();
        showHeaders.clear();
        mediaStateById.clear();
        mediaSentByMessage.clear();
        notifyItemRangeRemoved(0, length);
    }

    /**
     * Removes the first equal message and notifies its old index. The grouping maps are left as
     * they are.
     */
    public void removeMessage(ChatMessage message) {
        int index = messages.indexOf(message);
        messages.remove(message);
        notifyItemRemoved(index);

    }

    /**
     * Copies into the existing list object, so the list handed to the constructor changes too.
     * With animate false, nothing is notified and the caller must refresh the view. The grouping
     * maps are always rebuilt.
     */
    public void setMessages(ArrayList<ChatMessage> messages, boolean animate) {
        int length = this.messages.size();
        this.messages.clear();
        this.messages.addAll(messages);
        if (animate) {
            notifyItemRangeRemoved(0, length);
            notifyItemRangeInserted(0, messages.size());
        }

        showHeaders.clear();
        showTopSpacing.clear();
        for (int i = 0; i < this.messages.size(); i++) {

            showHeaders.put(i, startsNewGroup(i,
                    this.messages.get(i).getSender(),
                    this.messages.get(i).getSenderNumber()));
            showTopSpacing.put(i, needsTopSpacing(i,
                    this.messages.get(i).getSender(),
                    this.messages.get(i).getSenderNumber()));
        }
    }

    /**
     * Caches the view lookups once for each inflated sent-text layout.
     */
    public static class SentTextViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout bubble;
        TextView body;
        TextView time;

        public SentTextViewHolder(View view) {
            super(view);
            this.body = (TextView) view.findViewById(R.id.text_message_body);
            this.time = (TextView) view.findViewById(R.id.text_message_time);
            this.bubble = (ConstraintLayout) view.findViewById(R.id.chat_sent_bubble_layout);
        }
    }

    public static class ReceivedTextViewHolder extends RecyclerView.ViewHolder {
        TextView body;
        TextView time;
        CircleImageView gravatar;
        RelativeLayout textParent;
        RelativeLayout receivedGravatar;
        RelativeLayout receivedBubble;
        TextView initials;
        CircleImageView leftBorder;
        CircleImageView border;
        ImageView chatAvailability;
        ImageView callAvailability;

        ReceivedTextViewHolder(View view) {
            super(view);
            this.body = (TextView) view.findViewById(R.id.text_message_body);
            this.time = (TextView) view.findViewById(R.id.text_message_time);
            this.gravatar = view.findViewById(R.id.chat_gravatar);
            this.textParent = view.findViewById(R.id.text_parent_layout);
            this.receivedGravatar = view.findViewById(R.id.chat_received_gravatar);
            this.receivedBubble = view.findViewById(R.id.chat_received_bubble_layout);
            this.initials = view.findViewById(R.id.chat_image_initials);
            this.leftBorder = view.findViewById(R.id.left_border_circle);
            this.border = view.findViewById(R.id.border_circle);
            this.chatAvailability = view.findViewById(R.id.message_chat_availability);
            this.callAvailability = view.findViewById(R.id.message_call_availability);

        }
    }

    public static class SentPictureViewHolder extends RecyclerView.ViewHolder {
        /**
         * Public fields that every bind refreshes with the row's cached downloaded state and media
         * URI, so code holding the holder can read them.
         */
        public boolean downloaded;
        public Uri mediaUri;
        ImageView picture;
        ImageView playCircle;
        TextView sendStatus;
        ProgressBar progressSpinner;

        public SentPictureViewHolder(View view) {
            super(view);
            this.picture = view.findViewById(R.id.chat_picture_view);
            this.sendStatus = (TextView) view.findViewById(R.id.send_picture_status);
            this.playCircle = view.findViewById(R.id.play_circle);
            this.progressSpinner = view.findViewById(R.id.mms_progress_spinner);
        }
    }

    /**
     * The holder's view ids must exist in the received-media layout. Otherwise the matching fields
     * stay null.
     */
    public static class ReceivedPictureViewHolder extends RecyclerView.ViewHolder {
        ImageView chatPicture;
        CircleImageView gravatarReceived;
        TextView sendStatus;
        ImageView playCircle;
        RelativeLayout gravatarLayout;
        LinearLayout receivedBubble;
        TextView initials;
        ImageView chatAvailability;
        ImageView callAvailability;
        CircleImageView leftBorder;
        CircleImageView border;

        public ReceivedPictureViewHolder(View view) {
            super(view);
            this.chatPicture = (ImageView) view.findViewById(R.id.chat_picture_view);
            this.gravatarReceived = (CircleImageView) view.findViewById(R.id.gravatar_received);
            this.sendStatus = (TextView) view.findViewById(R.id.send_picture_status);
            this.playCircle = view.findViewById(R.id.play_circle);
            this.gravatarLayout = view.findViewById(R.id.received_gravatar_layout);
            this.receivedBubble = view.findViewById(R.id.mms_received_parent_view);
            this.initials = view.findViewById(R.id.chat_image_initials);
            this.chatAvailability = view.findViewById(R.id.message_chat_availability);
            this.callAvailability = view.findViewById(R.id.message_call_availability);
            this.leftBorder = view.findViewById(R.id.left_border_circle);
            this.border = view.findViewById(R.id.border_circle);

        }
    }

    /**
     * Scales by densityDpi / 160. For example, 12 dp at 320 dpi gives 24 px, and at 480 dpi gives
     * 36 px.
     */
    private float dpToPx(float dp) {
        return dp * (activity.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Strips the domain and looks the result up as a contact. If that fails, it tries again
     * without the first character, so "+15551234" is looked up as "15551234". If nothing matches,
     * it returns the stripped text.
     */
    private String getContactName(String number) {
        AppLog.debug("Get name input", number);
        String displayName = number;
        if (number.contains("@")) {
            displayName = number.substring(0, number.indexOf("@"));
        }
        if (ContactUtility.findContact(displayName) != null) {
            return ContactUtility.findContact(displayName).getDisplayName(activity);
        } else if (displayName.length() > 0 && ContactUtility.findContact(displayName.substring(1)) != null) {
            return ContactUtility.findContact(displayName.substring(1)).getDisplayName(activity);
        } else {
            AppLog.debug("Get name", "no contact");
            return displayName;
        }
    }


    /**
     * Fills a per-type template with bold names. With no activity, English literals replace the
     * string resources. Unknown types give empty text.
     */
    private Spanned buildEventHtml(ChatMessage message, String message2, String number, String targetName) {
        switch (message.getType()) {
            case "chat-name-change":
                return Html.fromHtml("<b>" + message2 + "</b>" + (activity != null ? " " + activity.getString(R.string.named_the_group) + " " : " named the group ") +
                        "<b>" + number + "</b>", 0);

            case "chat-participant-add": {
                String action;
                if (activity != null) {
                    action = " " + activity.getString(R.string.added) + " ";
                } else {
                    action = " added ";
                }
                return Html.fromHtml("<b>" + message2 + "</b>" + action + "<b>" + targetName + "</b>" + (activity != null ? " " + activity.getString(R.string.to_the_group) : " to the group"), 0);
            }

            case "chat-participant-remove": {
                String action;
                if (activity != null) {
                    action = " " + activity.getString(R.string.removed) + " ";
                } else {
                    action = " removed ";
                }
                return Html.fromHtml("<b>" + message2 + "</b>" + action + "<b>" + targetName + "</b>" + (activity != null ? " " + activity.getString(R.string.from_the_group) : " from the group"), 0);
            }

            case "chat-participant-leave":
                return Html.fromHtml("<b>" + targetName + "</b>" + (activity != null ? " " + activity.getString(R.string.has_left_the_group) : " has left the group"), 0);
        }
        return Html.fromHtml("", 0);
    }


    /**
     * Must build the same path as downloadMedia, because callers record it as the local path
     * before the download finishes.
     */
    private String getMediaFilePath(String fileName, String extension) {
        File rootPath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File downloadFileDirPath = new File(rootPath.getAbsolutePath() + "/ChatApp/Media");
        File outputFile = new File(downloadFileDirPath, (fileName + "." + extensionOf(extension)));
        return outputFile.getAbsolutePath();
    }

    /**
     * Returns the matched account's avatar URL, or "" when there is no account. Callers treat ""
     * as "no remote avatar".
     */
    private String getContactLabel(String number) {
        Contact cName = Account.findAccount(number);
        if (cName == null) {
            return "";
        } else {
            return cName.getAvatarUrl();
        }
    }

    /**
     * Copies the text with the label as the clip description. It vibrates for 500 ms only if the
     * VIBRATE permission is granted, then shows a confirmation through LinphoneActivity. With no
     * activity, it does nothing.
     */
    private void copyToClipboard(String label, String url) {
        if (activity != null) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, url);
            clipboard.setPrimaryClip(clip);

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                Vibrator vb = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            ((LinphoneActivity) activity).showMessage(activity.getString(R.string.copied_to_clipboard), -1);
        }
    }

    /**
     * When the text contains URLs, it stays raw and gets one span per URL, placed at that URL's
     * first occurrence. Text without URLs is parsed as HTML instead, so markup in it is rendered.
     */
    private Spanned linkify(String message) {
        String[] links = extractUrls(message);
        if (links.length > 0) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
            for (final String url : links) {
                int start = message.indexOf(url);
                int end = start + url.length();

                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {

                        if (activity != null) {
                            try {
                                String previewURL = url.contains("http") ? url : "http://" + url;
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(previewURL));
                                activity.startActivity(i);
                            } catch (Exception e) {
                                // the link could not be opened
                                ((LinphoneActivity) activity).showMessage(activity.getString(R.string.link_unpacking_failed), -1);
                                e.printStackTrace();
                            }
                        }
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableString;
        } else {
            return Html.fromHtml(message);
        }
    }

    /**
     * Collects every Patterns.WEB_URL match in order of appearance. Text with no matches gives an
     * empty array.
     */
    private String[] extractUrls(String string) {
        List<String> resultList = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(string);
        while (matcher.find()) {
            String str = matcher.group();
            resultList.add(str);
        }
        return resultList.toArray(new String[resultList.size()]);
    }

    /**
     * Static so it can be used without an adapter. A null name gives "". Otherwise it tries the
     * name without its domain, then the number, then the number without its first character, and
     * finally falls back to the formatted name, or the formatted number when the name is empty.
     */
    public static String getSenderDisplayName(String displayName, String senderNumber, Context context) {
        if (displayName == null) {
            return "";
        }
        String sender = displayName;
        if (sender.contains("@")) {
            sender = sender.substring(0, sender.indexOf("@"));
        }

        if (ContactUtility.findContact(sender) != null) {
            return ContactUtility.findContact(sender).getDisplayName(context);
        }else if (senderNumber.length() >  0 && ContactUtility.findContact(senderNumber) != null) {
            return ContactUtility.findContact(senderNumber).getDisplayName(context);
        }else if (senderNumber.length() > 0 && ContactUtility.findContact(senderNumber.substring(1)) != null) {
            return ContactUtility.findContact(senderNumber.substring(1)).getDisplayName(context);
        }else {
            return sender.equals("") ? PhoneFormatter.format(senderNumber) : PhoneFormatter.format(sender);
        }

    }

    /**
     * Returns null for an empty list or an out-of-range position instead of throwing.
     */
    public ChatMessage getMessage(int pos) {
        if (messages != null && !messages.isEmpty() && pos >= 0 && pos < messages.size()) {
            return messages.get(pos);
        }
        return null;
    }

    /**
     * Holds the single text line of a group-event row.
     */
    public static class GroupUpdateViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public GroupUpdateViewHolder(View view) {
            super(view);
            this.text = (TextView)view.findViewById(R.id.group_chat_update);
        }
    }

}
