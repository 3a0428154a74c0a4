/*
 * Lists call participants in a RecyclerView, each row showing a formatted name or number, an
 * initials or avatar circle, and a remove button. Account contacts outside the managed lists get a
 * presence-coloured border and an avatar loaded through ImageLoader, with initials shown if the
 * load fails. Other contacts get initials, or only a phone number when they have no usable name.
 * The remove button reports the row's contact to the ParticipantActionListener and is hidden for a
 * single-entry list or in read-only mode. setContacts swaps the list and rebinds every row.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.call.ParticipantActionListener;
import app.calls.Account;
import app.calls.Contact;
import app.util.AppLog;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {

    private final ParticipantActionListener listener;
    /**
     * Starts empty rather than null, but setContacts can still store null here, which getItemCount
     * treats as zero rows.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private final boolean readOnly;

    /**
     * Replaces the list reference and rebinds all rows, so every holder picks up the new count and
     * remove-button state.
     */
    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public ParticipantsAdapter(final ParticipantActionListener listener, boolean isReadOnly) {
        this.listener = listener;
        readOnly = isReadOnly;
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_participants_item, parent, false);

        // The size passed here is only the count when the holder is created. onBindViewHolder
        // overwrites holder.count and the remove-button visibility on each bind, because recycled
        // holders outlive list changes.
        ParticipantViewHolder viewHolder = new ParticipantViewHolder(itemView, listener, contacts.size(), readOnly);

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        holder.count = contacts.size();

        // Binding hides the remove button for a single participant and shows it again otherwise.
        if (contacts.size() == 1) {
            holder.removeButton.setVisibility(View.GONE);
        } else if (!readOnly) {
            holder.removeButton.setVisibility(View.VISIBLE);
        }

        // A null entry still gets the remove-button state set above, but every other view and
        // holder.contact keep the values from the row's previous binding.
        if (contact == null) {
            return;
        }

        Context context = holder.itemView.getContext();

        AppLog.debug("View participants contact", contact.describe());
        if (contact.getDisplayName(context) != null)
            AppLog.debug("View participants contact", contact.getDisplayName(context));

        holder.contact = contact;
        // This first text is formatted through PhoneFormatter. The Account branch keeps it, while
        // the other branch either replaces it with the raw display name or hides the view.
        if (contact.getDisplayName(context) == null || contact.getDisplayName(context).equals("")) {
            holder.nameText.setText(PhoneFormatter.format(contact.getPrimaryLabel()));
        } else {
            holder.nameText.setText(PhoneFormatter.format(contact.getDisplayName(context)));
        }

        holder.numberText.setVisibility(View.VISIBLE);

        // Only Account contacts absent from both managed lists get the presence and avatar layout;
        // every other contact goes to the else branch.
        if (contact instanceof Account &&
                !isManagedContact(contact)) {

            holder.nameText.setVisibility(View.VISIBLE);
            holder.phoneNumberText.setVisibility(View.GONE);
            holder.borderCircle.setVisibility(View.VISIBLE);

            // border color follows the presence state
            switch (((Account) contact).getPresenceStatus()) {

                case 2:
                    holder.borderCircle.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;

                case 1:
                    holder.borderCircle.setImageDrawable(new ColorDrawable(0xFF999999));
                    break;

                case 0:
                    holder.borderCircle.setImageDrawable(new ColorDrawable(0xFF00AA00));
                    break;

            }

            holder.numberText.setText(PhoneFormatter.format(contact.getPrimaryLabel()));

            // The avatar loads only when a URL is set and ImageLoader.canLoad allows it; otherwise
            // the default picture is shown.
            if (!contact.getAvatarUrl().equals("")
                    && ImageLoader.canLoad(context)) {


                ImageLoader.load(new ImageLoader.ImageRequestBuilder(context).url(contact.getAvatarUrl())
                        .placeholder(R.color.grey_icon_background)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                // Runs after the load fails, which is later than the synchronous
                                // hiding of the initials below, so it can reveal the initials over
                                // the grey background. Returning false leaves Glide to handle the
                                // target as usual.
                                holder.circleImage.setImageResource(R.color.grey_icon_background);

                                holder.initialsText.setVisibility(View.VISIBLE);
                                holder.initialsText.setText(initialsFor(contact, context));
                                holder.initialsText.bringToFront();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                Target<Drawable> target,
                                                DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide place the loaded drawable into
                                // circleImage itself.
                                return false;
                            }
                        }).into(holder.circleImage));

                // Hidden at bind time so that a recycled row's initials do not show over the new
                // avatar; the failure callback above shows them again.
                holder.initialsText.setVisibility(View.INVISIBLE);
            } else {
                holder.circleImage.setImageResource(R.drawable.gravitar_default);
                //set invisible to avoid flickering
                holder.initialsText.setVisibility(View.INVISIBLE);
            }

        } else {
            // A name that is blank after trimming falls through to the number-only layout, where
            // phoneNumberText shows the number and the other text views are hidden.
            if(contact.getDisplayName(context) != null && !contact.getDisplayName(context).trim().equals("")) {
                holder.phoneNumberText.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(contact.getDisplayName(context));

                //Manage initials display
                holder.circleImage.setImageResource(R.color.grey_icon_background);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(initialsFor(contact,context));

                holder.numberText.setText(PhoneFormatter.format(contact.getPrimaryLabel()));
            } else {
                holder.nameText.setVisibility(View.GONE);
                holder.initialsText.setVisibility(View.GONE);
                holder.numberText.setVisibility(View.GONE);
                holder.circleImage.setImageResource(R.drawable.gravitar_default);
                holder.phoneNumberText.setText(PhoneFormatter.format(contact.getPrimaryLabel()));
                holder.phoneNumberText.setVisibility(View.VISIBLE);
            }
            holder.borderCircle.setVisibility(View.GONE);

            holder.callAvailabilityIcon.setVisibility(View.GONE);

        }

        if(readOnly) {
            holder.removeButton.setVisibility(View.GONE);
        }

    }

    /**
     * Chooses initials in this order: the contact's own initials when not empty; otherwise, from
     * the display name, the first letter plus the letter after the first space, upper-cased (alpha
     * beta gives AB), or else its first two characters as written (Bob gives Bo). The primary
     * label is used only when the display name is null or empty, taking its first two characters
     * (12345 gives 12). A one-character name, or a label shorter than two characters, gives an
     * empty string.
     */
    private String initialsFor(Contact contact, Context context) {


        if (contact != null && contact.getInitials(context) != null && !contact.getInitials(context).equals("")) {
            return contact.getInitials(context);
        } else if (contact != null && contact.getDisplayName(context) != null && !contact.getDisplayName(context).equals("")) {

            // The first space must not be the last character: for "Bob " the space is at index 3
            // and the length is 4, so this branch is skipped and the next one returns Bo.
            if (contact.getDisplayName(context).contains(" ") && contact.getDisplayName(context).indexOf(" ") < contact.getDisplayName(context).length() - 1) {
                //Take the first letter and then the first letter after the first space
                int firstSpaceIndex = contact.getDisplayName(context).indexOf(" ");
                return contact.getDisplayName(context).substring(0, 1).toUpperCase() +
                        contact.getDisplayName(context).substring(firstSpaceIndex + 1, firstSpaceIndex + 2).toUpperCase();


            }
            //Take first and second characters
            else if (contact.getDisplayName(context).length() >= 2) {
                return contact.getDisplayName(context).substring(0, 2);
            }

        }
        //uses primary label
        else if (contact != null && contact.getPrimaryLabel() != null && contact.getPrimaryLabel().length() >= 2)

            return contact.getPrimaryLabel().substring(0, 2);


        return "";
    }


    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    /**
     * The user's own (managed) or shared (restricted) contacts skip the presence and avatar
     * layout even when they are Accounts.
     */
    private boolean isManagedContact(Contact contact) {
        return Account.myContacts.contains(contact) || Account.sharedContacts.contains(contact);
    }

    /**
     * Holds the row's views together with the contact and list size set at bind time.
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView numberText, phoneNumberText;
        TextView initialsText;
        Contact contact;

        ImageView borderCircle;
        CircleImageView circleImage;
        ImageView callAvailabilityIcon;
        ImageView removeButton;
        int count;

        public ParticipantViewHolder(View itemView, ParticipantActionListener listener, int c, boolean isReadOnly) {
            super(itemView);

            // count only decides the remove button's starting visibility here; after that,
            // onBindViewHolder keeps both current.
            count = c;
            removeButton = itemView.findViewById(R.id.remove_participant);
            if(count <= 1 || isReadOnly) {
                removeButton.setVisibility(View.GONE);
            }
            callAvailabilityIcon = itemView.findViewById(R.id.contact_call_availability);
            circleImage = itemView.findViewById(R.id.contact_item_circle_image);
            initialsText = itemView.findViewById(R.id.contact_item_image_initials);
            nameText = itemView.findViewById(R.id.contact_item_name);
            numberText = itemView.findViewById(R.id.contact_item_number);
            borderCircle = itemView.findViewById(R.id.border_circle);
            phoneNumberText = itemView.findViewById(R.id.contact_item_phone_number);


            // Attached once per holder, the listener reads the contact field at tap time, so it
            // reports whichever contact was stored by the latest bind. That is null if no non-null
            // contact has been bound yet.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemoveParticipant(contact);
                }
            });

        }
    }


}
