/*
 * Fills the static views of one contact row from a Contact by calling the Contact helpers one view
 * at a time. The filter highlights matches in the name and the detail line, sortMode drives the
 * header and favourite mark, and the chat mark and pick mark follow the flags passed in.
 */
package app.databinding;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.calls.Contact;

import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Draws one contact list row (layout item_contact) with the Contact binding helpers: the letter
 * header, the name with the search text marked, the numbers line, presence ring and status, the
 * favourite mark (online sort), the chat-availability mark when asked for, and the pick mark.
 * The avatar image and initials are set by the adapters.
 */
final class ContactRowBinder {

    private ContactRowBinder() {
    }

    static void bind(View root, Contact contact, Context context, String filter, boolean showChatMark,
                     boolean showHeader, int sortMode, boolean selected) {
        // Uses the given context when present, else the row view's own context, for resolving the
        // display name.
        Context ctx = context != null ? context : root.getContext();
        Contact.setNameText(root.findViewById(R.id.contact_item_header), contact, showHeader, sortMode);
        Contact.setHighlightedText(root.findViewById(R.id.contact_item_name), contact.getDisplayName(ctx), filter);
        Contact.setContactDetailText(root.findViewById(R.id.contact_item_number), contact, filter, false, false);
        Contact.setPresenceColor((CircleImageView) root.findViewById(R.id.border_circle), contact);
        Contact.setStatusText((TextView) root.findViewById(R.id.contact_item_status), contact);
        // Whether the favourite mark shows depends on both the contact's flag and sortMode.
        Contact.setIconVisibility((ImageView) root.findViewById(R.id.contact_item_favorite), contact.favorite, sortMode);
        ImageView chatMark = root.findViewById(R.id.contact_chat_availability);
        if (showChatMark) {
            Contact.setOnlineVisibility(chatMark, contact);
        } else {
            // GONE rather than INVISIBLE, so rows without the mark take no space for it.
            chatMark.setVisibility(View.GONE);
        }
        Contact.setVisibleIf((ImageView) root.findViewById(R.id.contact_item_selected), selected);
    }
}
