/*
 * Sets up one details row in place from its item on every bind. It sets visibility, padding, icon,
 * texts, status and presence marks, and then attaches exactly one click behaviour to the row.
 * Every value is rewritten each time, so a recycled row keeps nothing from the item it showed
 * before.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.call.ContactDetailItem;

import com.yokonetworks.yokomobile.R;

/**
 * Draws one contact details row (layouts item_contact_details and
 * item_contact_details_bottom_sheet, which share their view ids) from its ContactDetailItem and
 * wires its clicks: the row runs its typed action when actionable, or reaches the number when
 * callable; the chat icon, shown when messageable, opens a conversation.
 */
final class ContactDetailRowBinder {

    /** What a row click or a chat-icon click does; the two details screens differ here. */
    interface Actions {
        /**
         * Called when the row's item is actionable; this check wins over callable.
         */
        void onAction(ContactDetailItem item);

        void onCall(ContactDetailItem item);

        void onChat(ContactDetailItem item);
    }

    private ContactDetailRowBinder() {
    }

    static void bind(View root, final ContactDetailItem item, final Actions actions) {
        // With a null item, the row is left exactly as it was.
        if (item == null) {
            return;
        }
        root.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        // The top padding is derived from the bottom padding: a bottom of 8 gives a top of 16 at a
        // section start and 8 otherwise. Because it is rewritten on each bind, recycled rows reset
        // correctly.
        int padding = root.getPaddingBottom();
        root.setPadding(root.getPaddingLeft(), item.isSectionStart() ? padding * 2 : padding,
                root.getPaddingRight(), padding);

        ImageView icon = root.findViewById(R.id.contact_detail_icon);
        // An icon id of 0 counts as no icon; INVISIBLE keeps the icon's space so values stay
        // aligned.
        if (item.isIconVisible() && item.getIcon() != 0) {
            icon.setImageResource(item.getIcon());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        ((TextView) root.findViewById(R.id.contact_detail_value)).setText(item.getValue());
        ((TextView) root.findViewById(R.id.contact_detail_label)).setText(item.getLabel());

        ImageView status = root.findViewById(R.id.contact_detail_status);
        if (item.isStatusVisible() || item.isExtensionTypeVisible()) {
            int type = item.getExtensionType();
            // Extension type 0 shows online, 2 shows busy, and any other value shows offline.
            status.setImageResource(type == 0 ? R.drawable.online : type == 2 ? R.drawable.busy : R.drawable.offline);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        root.findViewById(R.id.contact_detail_chat_available)
                .setVisibility(item.isAvailable() && item.isPresenceVisible() ? View.VISIBLE : View.GONE);

        View chat = root.findViewById(R.id.contact_detail_chat);
        chat.setVisibility(item.isMessageable() && actions != null ? View.VISIBLE : View.GONE);
        // The listener is attached even when the icon is hidden. A GONE view takes no clicks, so a
        // null actions is never reached.
        chat.setOnClickListener(v -> actions.onChat(item));

        // An actionable row runs its typed action even when it is also callable.
        if (actions != null && item.isActionable()) {
            root.setOnClickListener(v -> actions.onAction(item));
        } else if (actions != null && item.isCallable()) {
            root.setOnClickListener(v -> actions.onCall(item));
        } else {
            root.setOnClickListener(null);
            // setClickable(false) comes after removing the listener, since setting a listener
            // would have made the row clickable again.
            root.setClickable(false);
        }
    }
}
