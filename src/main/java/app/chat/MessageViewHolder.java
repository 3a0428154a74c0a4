/*
 * Holds references to the subviews of one chat message row, looked up by id once when the holder
 * is built, so binding code can reach them directly. The two-argument constructor also makes the
 * whole row clickable and reports the row's adapter position to an ItemClickListener. Any id
 * missing from the inflated layout leaves its field null, because findViewById returns null when
 * nothing matches, so binding code must allow for rows whose layout lacks some of these views.
 */
package app.chat;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ImageView status;
    public final ProgressBar inProgress;
    public final LinearLayout imdmLayout;
    public final ImageView imdmIcon;
    public final TextView imdmText;
    public final TextView message;
    public final ImageView image;
    public final LinearLayout separator;
    public final RelativeLayout fileTransferLayout;
    public final ProgressBar progressBar;
    public final Button fileTransferAction;
    public final TextView fileName;
    public final Button openFile;
    public final CheckBox deleteMessage;
    /**
     * Null when the one-argument constructor is used; onClick checks for that.
     */
    private ItemClickListener listener;

    public final RelativeLayout bubble;
    public final TextView contactHeader;
    public final LinearLayout background;
    public final LinearLayout eventLayout;
    public final TextView eventText;
    public final RelativeLayout avatarLayout;


    public MessageViewHolder(View itemView, ItemClickListener listener) {
        // Runs every view lookup first, then registers this holder as the click handler for the
        // whole row view.
        this( itemView );
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or its layout is pending, and that value is passed through unchanged, so the
            // listener must handle it.
            listener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * Only performs the lookups. No click handler is set, so onClick fires only if other code
     * registers this holder on the view.
     */
    public MessageViewHolder(View view) {
        super(view);

        eventLayout = (LinearLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.event);
        eventText = (TextView) view.findViewById(com.yokonetworks.yokomobile.R.id.event_text);
        bubble = (RelativeLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.bubble);
        background = (LinearLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.background);
        avatarLayout = (RelativeLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.avatar_layout);
        contactHeader = (TextView) view.findViewById(com.yokonetworks.yokomobile.R.id.contact_header);
        status = (ImageView) view.findViewById(com.yokonetworks.yokomobile.R.id.status);
        inProgress = (ProgressBar) view.findViewById(com.yokonetworks.yokomobile.R.id.inprogress);
        imdmLayout = (LinearLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.imdmLayout);
        imdmIcon = (ImageView) view.findViewById(com.yokonetworks.yokomobile.R.id.imdmIcon);
        imdmText = (TextView) view.findViewById(com.yokonetworks.yokomobile.R.id.imdmText);
        message = (TextView) view.findViewById(com.yokonetworks.yokomobile.R.id.message);
        image = (ImageView) view.findViewById(com.yokonetworks.yokomobile.R.id.image);
        separator = (LinearLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.separator);
        fileTransferLayout = (RelativeLayout) view.findViewById(com.yokonetworks.yokomobile.R.id.file_transfer_layout);
        progressBar = (ProgressBar) view.findViewById(com.yokonetworks.yokomobile.R.id.progress_bar);
        fileTransferAction = (Button) view.findViewById(com.yokonetworks.yokomobile.R.id.file_transfer_action);
        fileName = (TextView) view.findViewById(com.yokonetworks.yokomobile.R.id.file_name);
        openFile = (Button) view.findViewById(com.yokonetworks.yokomobile.R.id.open_file);
        deleteMessage = (CheckBox) view.findViewById(com.yokonetworks.yokomobile.R.id.delete_message);
    }
}
