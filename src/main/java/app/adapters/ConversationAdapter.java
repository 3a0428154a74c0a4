/*
 * Binds each Conversation, in a list shared with the caller, into an item_conversation row. Title,
 * preview, time and avatar formatting are left to Conversation's static helpers. clear and add
 * change that shared list and send the matching change notice, so changes made through them keep
 * the RecyclerView in step with the list.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;

import app.call.Conversation;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Rows of the chat tab, one per conversation, bound through Conversation's bind helpers; a tap
 * hands the conversation to the host listener.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. Changes the caller makes directly are not shown until a
     * notify call.
     */
    private final ArrayList<Conversation> conversations;
    private final ChatAndSMSFragment.OnConversationInteractionListener listener;
    private final Context context;

    /**
     * context may be null; rows are then inflated with the parent's context.
     */
    public ConversationAdapter(ArrayList<Conversation> conversations,
                               ChatAndSMSFragment.OnConversationInteractionListener listener, Context context) {
        this.conversations = conversations;
        this.listener = listener;
        this.context = context;
    }

    public void clear() {
        conversations.clear();
        notifyDataSetChanged();
    }

    public void add(Conversation conversation) {
        conversations.add(conversation);
        // The new item is always last: adding to 4 items gives size 5 and reports position 4.
        notifyItemInserted(conversations.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context != null ? context : parent.getContext())
                .inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Conversation conversation = conversations.get(position);
        ArrayList<String> participants = conversation.getParticipants();
        // A conversation counts as a group when it has at least one participant. A null or empty
        // list hides the group icon.
        boolean group = participants != null && !participants.isEmpty();
        Conversation.bindTitle(holder.title, participants, conversation.contact,
                conversation.getRemoteAddress(), conversation.getSmsAni(), conversation.getStatus());
        Conversation.bindUnreadText(holder.message, conversation.getLastMessage(), conversation.getStatus());
        Conversation.bindTimestamp(holder.time, conversation.getLastTimestamp());
        Conversation.bindCircleAvatar(holder.presence, participants, conversation.getProviderId());
        holder.groupIcon.setVisibility(group ? View.VISIBLE : View.GONE);
        // The lambda captures the conversation bound now, and each rebind on reuse replaces it, so
        // a tap reports the row's current conversation. With a null listener taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConversationSelected(conversation);
            }
        });
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /** Views of one row. */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;
        final TextView time;
        final CircleImageView presence;
        final ImageView groupIcon;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.conversation_title);
            message = view.findViewById(R.id.conversation_message);
            time = view.findViewById(R.id.conversation_time);
            presence = view.findViewById(R.id.conversation_presence);
            groupIcon = view.findViewById(R.id.conversation_group_icon);
        }
    }
}
