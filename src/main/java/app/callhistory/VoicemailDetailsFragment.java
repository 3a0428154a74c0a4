/*
 * Shows one voicemail's sender details (name, number, number type, avatar or initials, date,
 * duration, transcription) and wires its action buttons: call back, text, save, forward, open
 * contact and delete. onCreate reads the Voicemail from the fragment arguments, looks up a
 * matching contact by the sender's number and builds every click listener; onCreateView then fills
 * the layout and attaches those listeners, so it depends on onCreate having run first. Actions go
 * through the VoicemailActions singleton and also update the shared VoicemailFragment instance
 * when one exists. The current folder name from VoicemailFragment decides which buttons are shown.
 * The forward dialog's search field, contact list and onEvent callback all share forwardNumber and
 * contactSelected.
 */
package app.callhistory;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.VoicemailActions;
import app.adapters.ContactAdapter;
import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;
import app.call.EventListener;
import app.calls.Account;
import app.calls.Contact;
import app.calls.OrganizationContact;
import app.calls.UserSession;
import app.calls.Voicemail;
import app.utils.NumberUtils;
import app.voicemail.ContactFragment;
import app.voicemail.VoicemailFragment;

import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.load.engine.GlideException;

import java.io.Serializable;
import java.util.ArrayList;

import org.linphone.LinphoneActivity;

import com.bumptech.glide.request.RequestListener;

/**
 * The fragment is handed to ContactAdapter as its listener when the forward dialog is built, and
 * onEvent receives the contact picked there.
 */
public class VoicemailDetailsFragment extends Fragment implements EventListener {
	private Voicemail voicemail;
	/**
	 * Target extension or number for forwarding. It is written by onEvent and by both search
	 * callbacks, and reset to "" each time the forward dialog opens.
	 */
	private String forwardNumber;
	private View.OnClickListener callbackClickListener;
    private View.OnClickListener smsClickListener;
	private View.OnClickListener saveClickListener;
    private View.OnClickListener forwardClickListener;
    private View.OnClickListener contactClickListener;
    private View.OnClickListener deleteClickListener;
	private ContactAdapter contactAdapter;
	private androidx.appcompat.app.AppCompatActivity activity;
	private SearchView forwardSearchView;
	private LayoutInflater inflater;
	/**
	 * Contact matched to the sender's number in onCreate, or null when none matches. It drives the
	 * number-type label, the avatar and whether the contact row and presence dot are shown.
	 */
	private Contact contact = null;
	/**
	 * Gate for the dialog's Forward button. Only a contact pick sets it true, and any change to
	 * the search text sets it back to false.
	 */
	private boolean contactSelected;
	private SharedPreferences preferences;

	@Override
    public void onEvent(Contact contact) {
		// Relies on forwardSearchView, which is assigned only when the forward dialog is built.
		forwardNumber = contact.getExtension();
		// setQuery changes the text, which fires onQueryTextChange; that filters the list to the
		// extension and clears contactSelected. Passing true also fires onQueryTextSubmit for
		// non-empty text.
		forwardSearchView.setQuery(forwardNumber, true);
		forwardSearchView.setVisibility(View.GONE);
		// Set after setQuery on purpose, because the text-change callback above has just reset it
		// to false.
		contactSelected = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		// Cached for the forward dialog, which builds its AlertDialog and looks up the
		// SearchManager from this activity.
		activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read by the SMS listener for the "Saved SMS Number" entry.
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Activity.MODE_PRIVATE);

		Bundle extras = getArguments();
        // Callers must supply arguments that hold a Serializable Voicemail under the key
        // "voicemail".
        voicemail = (Voicemail) extras.getSerializable("voicemail");
		
        // With no voicemail the screen backs out, and the return skips building every listener.
        if (voicemail == null) {
        	getActivity().onBackPressed();
        	return;
        } else {
        	// Looked up once here; onCreateView reuses the result for labels, avatar and the
        	// contact row.
        	contact = ContactUtility.findContact(voicemail.fromNumber);
        }

        callbackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinphoneActivity) getActivity()).callNumber(voicemail.fromNumber, voicemail.fromName);
            }
        };

        // The SMS target comes from NumberUtils.getSmsNumber, given the sender number and the
        // saved SMS number preference, which defaults to 0 when unset.
        smsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinphoneActivity) getActivity()).openChat(voicemail.fromNumber, null, NumberUtils.getSmsNumber(voicemail.fromNumber, SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0)));
            }
        };
				
		saveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server action runs with the current folder name before the local list is
				// touched.
				VoicemailActions.getInstance().performAction(getContext(), voicemail, "update", VoicemailFragment.getFolderName());
				VoicemailFragment voicemailFragment;
				voicemailFragment = VoicemailFragment.getInstance();
				// The list screen may not be alive, in which case only the server action and the
				// message take effect.
				if (voicemailFragment != null) {
					voicemailFragment.moveToSaved(voicemail);
				}
				((LinphoneActivity) getActivity()).showMessage(getString(R.string.saved_voicemail), 0);
				// Closes the details screen once the voicemail has been moved.
				getActivity().onBackPressed();
			}
		};

        forwardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on every open so a pick from an earlier dialog cannot be forwarded
                // again.
                contactSelected = false;
                forwardNumber = "";
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle(R.string.forward_voicemail_title);
                // Inflated with no parent because the AlertDialog supplies the container through
                // setView.
                final View dialogLayout = inflater.inflate(R.layout.dialog_forward_voicemail, null);
                RecyclerView contactData = (RecyclerView) dialogLayout.findViewById(R.id.contact_data_forward_voicemail);
                contactData.setLayoutManager(new LinearLayoutManager(getContext()));
                contactData.setHasFixedSize(true);
                ArrayList<Contact> serverContacts = new ArrayList<>();

                ContactFragment contactFragment = ContactFragment.getInstance();
                if (contactFragment != null) {
                    // Copies ContactFragment's server contacts, skipping those whose extension is
                    // the empty string; a null extension is kept, since "".equals(null) is false.
                    // When ContactFragment has no instance, the list stays empty.
                    for (int i = 0; i < contactFragment.serverContacts.size(); i++) {
                        if (!"".equals(contactFragment.serverContacts.get(i).getExtension())) {
                            serverContacts.add(contactFragment.serverContacts.get(i));
                        }
                    }
                }

                // A fresh adapter is created for each dialog, and this fragment is passed as its
                // event listener.
                contactAdapter= new ContactAdapter(serverContacts, VoicemailDetailsFragment.this, false, getContext());
                contactData.setAdapter(contactAdapter);
                SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
                forwardSearchView = (SearchView) dialogLayout.findViewById(R.id.forwardVoicemailSearch);

                // Search configuration is taken from the hosting activity's component.
                android.app.SearchableInfo info = searchManager.getSearchableInfo(activity.getComponentName());
                forwardSearchView.setSearchableInfo(info);

                try {
                    forwardSearchView.findViewById(R.id.lv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                SearchView.OnQueryTextListener qtl = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting stores the text but leaves contactSelected untouched, so a
                        // contact pick, which submits through setQuery, stays selected.
                        forwardNumber = query;
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Typing filters the list and stores the raw text, but it clears
                        // contactSelected. A number typed by hand therefore cannot be forwarded
                        // until a contact is picked.
                        contactAdapter.getFilter().filter(query);
                        forwardNumber = query;
                        contactSelected = false;
                        return true;
                    }
                };
                forwardSearchView.setOnQueryTextListener(qtl);
                forwardSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere on the collapsed search view expands it for typing.
                        forwardSearchView.setIconified(false);
                    }
                });

                AdapterView.OnItemClickListener contactClick = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long rowid) {
                        view.setSelected(true);
                        forwardNumber = contactAdapter.getContact(position).getExtension();
                        forwardSearchView.setQuery(forwardNumber, true);
                        forwardSearchView.setVisibility(View.GONE);
                        contactSelected = true;
                    }
                };

                contactData.setClickable(false);
                builder.setView(dialogLayout);
                // Left empty because AlertDialog dismisses itself after a builder-set button
                // listener runs. The real handler is attached to the button after show(), so the
                // dialog can stay open when no contact has been picked.
                builder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling clears the list filter and asks the voicemail list, if
                        // present, to refresh its state.
                        contactAdapter.getFilter().filter("");
                        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                        if (voicemailFragment != null) {
                            voicemailFragment.refreshStateUI();
                        }
                    }
                });
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
                // getButton returns null until the dialog has been shown, which is why the lookup
                // follows dialog.show().
                Button b = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view){
                        // Forwarding only proceeds after a contact pick. Otherwise an error
                        // message is shown and the dialog stays open.
                        if (contactSelected) {
                            if (VoicemailFragment.getFolderName().equals("vmail/new")) {
                                // Every branch calls forward with the same arguments, including
                                // the current folder name.
                                VoicemailActions.getInstance().forward(getContext(), voicemail, forwardNumber, VoicemailFragment.getFolderName());
                            } else if (VoicemailFragment.getFolderName().equals("vmail/save")) {
                                VoicemailActions.getInstance().forward(getContext(), voicemail, forwardNumber, VoicemailFragment.getFolderName());
                            } else {
                                VoicemailActions.getInstance().forward(getContext(), voicemail, forwardNumber, VoicemailFragment.getFolderName());
                            }
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.forwarded_voicemail), -1);
                            contactAdapter.getFilter().filter("");
                            VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                            if (voicemailFragment != null) {
                                voicemailFragment.refreshStateUI();
                            }
                            // Dismissed only on a successful forward; the error path keeps the
                            // dialog on screen.
                            dialog.dismiss();
                        } else {
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.forward_voicemail_contact_error), -1);
                        }
                    }
                });
            }
        };

        contactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The contact details screen receives the contact itself, a flag that the caller
                // is not call history, and is_phone_contact, which is true when the contact is an
                // OrganizationContact.
                bundle.putBoolean("FromCallHistory", false);
                bundle.putBoolean("is_phone_contact", contact instanceof OrganizationContact);
                // The cast requires the contact's runtime type to be Serializable. This listener
                // is attached only when contact is non-null.
                bundle.putSerializable("contact", (Serializable) contact);
                ((LinphoneActivity) getActivity()).showContactDetails(bundle);
            }
        };

        deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion asks for confirmation first; Cancel does nothing.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_voicemail_title);
                builder.setMessage(R.string.delete_voicemail_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VoicemailFragment voicemailFragment;
                        voicemailFragment = VoicemailFragment.getInstance();

                        if (voicemailFragment != null) {
                            // Removes the voicemail from the adapter that matches the current
                            // folder: "vmail/new" uses newAdapter, and any other folder uses
                            // savedAdapter. The delete button is hidden in "trash", so that folder
                            // never gets here.
                            if (VoicemailFragment.getFolderName().equals("vmail/new")) {
                                voicemailFragment.newAdapter.removeVoicemail(voicemail);
                                voicemailFragment.newAdapter.notifyDataSetChanged();
                            } else {
                                voicemailFragment.savedAdapter.removeVoicemail(voicemail);
                                voicemailFragment.savedAdapter.notifyDataSetChanged();
                            }
                        }

                        // The server delete is sent even when the list screen is absent;
                        // moveToTrash then updates that screen's local state.
                        VoicemailActions.getInstance().performAction(getContext(), voicemail, "delete", VoicemailFragment.getFolderName());
                        if (voicemailFragment != null) {
                            voicemailFragment.moveToTrash(voicemail);
                        }

                        ((LinphoneActivity) getActivity()).showMessage(getString(R.string.deleted_voicemail), 0);
                        // Leaves the details screen after deletion.
                        getActivity().onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.create().show();
            }
        };
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_voicemail_details, container, false);
        TextView contactName = (TextView) view.findViewById(R.id.voicemail_details_name);
        TextView contactNumber = (TextView) view.findViewById(R.id.voicemail_details_number);
        TextView contactNumberType = (TextView) view.findViewById(R.id.voicemail_details_number_type);
        TextView imageInitials = (TextView) view.findViewById(R.id.voicemail_details_image_initials);
        TextView dotSeparator = (TextView) view.findViewById(R.id.dot_separator);
        TextView sendMessage = (TextView) view.findViewById(R.id.send_message_text_view);

        TextView voicemailCallbackTitle = (TextView) view.findViewById(R.id.voicemail_details_callback_title);

		// Initials are the first letter plus the letter after the first space, built only for
		// names longer than one character. For "Ana Lee" they are "AL" and the title is "Call
		// Ana". For "Bob" they are "B" and the title is "Call Bob". For a one-letter name, neither
		// the initials nor the title is set here.
		if (voicemail.fromName != null && !"".equals(voicemail.fromName)) {
			String initials = "";
			if (voicemail.fromName.length() > 1) {
				initials += voicemail.fromName.charAt(0);
				// The length check guards a trailing space. For "Ana " the space sits at index 3
				// and 4 > 4 fails, so the else branch uses the full name.
				if (voicemail.fromName.contains(" ") && voicemail.fromName.length() > voicemail.fromName.indexOf(" ") + 1) {
					initials += voicemail.fromName.charAt(voicemail.fromName.indexOf(" ") + 1);
					voicemailCallbackTitle.setText(getString(R.string.call) + " " + voicemail.fromName.substring(0, voicemail.fromName.indexOf(" ")));
				} else {
					voicemailCallbackTitle.setText(getString(R.string.call) + " " + voicemail.fromName);
				}
				imageInitials.setVisibility(View.VISIBLE);
				imageInitials.setText(initials);
			}
			contactName.setText(voicemail.fromName);
			contactNumber.setText(PhoneFormatter.formatNumber(voicemail.fromNumber));
		} else {
            // With no name, the formatted number takes the name slot and the secondary number view
            // is left as the layout sets it.
            contactName.setText(PhoneFormatter.formatNumber(voicemail.fromNumber));
            voicemailCallbackTitle.setText(getString(R.string.call) + " " + PhoneFormatter.formatNumber(voicemail.fromNumber));
        }

        if (contact != null) {
            // The label comes from the first field that matches the sender, checked in this order:
            // work, cell, home, extension. If none matches, the label keeps its layout text, but
            // the dot separator is still set.
            if (contact.getWorkNumber().equals(voicemail.fromNumber)) {
                contactNumberType.setText(getResources().getString(R.string.work_number));
            } else if (contact.getCellNumber().contentEquals(voicemail.fromNumber)) {
                contactNumberType.setText(R.string.cell_number);
            } else if (contact.getHomeNumber().contentEquals(voicemail.fromNumber)) {
                contactNumberType.setText(R.string.home_number);
            } else if (contact.getExtension().contentEquals(voicemail.fromNumber)) {
                contactNumberType.setText(R.string.extension);
            }
            dotSeparator.setText("\u00b7");
        } else if (!contactNumber.getText().toString().equals("")) {
            dotSeparator.setText("\u00b7");
        }

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.voicemail_details_circle_image);
        // Avatar precedence runs in this order: a remote image when the contact has a URL and
        // ImageLoader allows loading; then the contact's own initials on grey; then initials from
        // the voicemail's sender name; and finally the default image. Each branch overrides the
        // initials set earlier.
        if (contact != null && contact.getAvatarUrl() != null  && !contact.getAvatarUrl().equals("") && ImageLoader.canLoadImages(getContext())) {
            imageInitials.setVisibility(View.GONE);
            final String contactInitials = contact.getInitials(getContext());
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(getContext())
                    .url(contact.getAvatarUrl())
                    .placeholder(R.color.grey_icon_background)
                    //set listener
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            // If the image fails to load, the contact's initials are shown over
                            // the grey placeholder instead.
                            imageInitials.setText(contactInitials);
                            imageInitials.setVisibility(View.VISIBLE);
                            // Returning false lets Glide continue its normal handling of the
                            // failure or the loaded image.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFromCache) {
                            return false;
                        }
                    }).into(imageView));
        } else if (contact != null && contact.getInitials(getContext()) != null && !contact.getInitials(getContext()).equals("")) {
            imageInitials.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.color.grey_icon_background);
            imageInitials.setText(contact.getInitials(getContext()));
        } else {
            String initials = "";
            // Unlike the block above, this branch also gives a one-character name a single
            // initial.
            if (voicemail.fromName != null && !voicemail.fromName.equals("") && voicemail.fromName.length() > 0) {
                initials += voicemail.fromName.charAt(0);
                if (voicemail.fromName.contains(" ")) {
                    if (voicemail.fromName.length() > voicemail.fromName.indexOf(" ") + 1) {
                        initials += voicemail.fromName.charAt(voicemail.fromName.indexOf(" ") + 1);
                    }
                }
                imageInitials.setVisibility(View.VISIBLE);
                imageInitials.setText(initials);
            } else {
                imageInitials.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.gravitar_default);
            }
        }

        TextView date = (TextView) view.findViewById(R.id.voicemail_details_date);
        TextView duration = (TextView) view.findViewById(R.id.voicemail_details_duration);
        TextView transcription = (TextView) view.findViewById(R.id.voicemail_details_transcription);

        transcription.setText(voicemail.getTranscription());
		date.setText(voicemail.getRecordTime());

        // The duration is parsed as whole seconds and shown as m:ss, with only the seconds
        // zero-padded. "125" gives 2 minutes and 5 seconds, so "2:05"; "605" gives "10:05". Text
        // that is not a number throws NumberFormatException.
        if (voicemail.duration != null && !voicemail.duration.equals("")) {
            int seconds = Integer.parseInt(voicemail.duration);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            String secondString = "";
            if (seconds < 10) {
                secondString = "0" + seconds;
            } else {
                secondString = Integer.toString(seconds);
            }
            duration.setText(minutes + ":" + secondString);
        } else {
            duration.setText("0:00");
        }

        // The same save layout is looked up again below and set to GONE in this folder, and that
        // setting is the one that remains.
        if (VoicemailFragment.getFolderName().equals("vmail/save")) {
            RelativeLayout saveButton = (RelativeLayout) view.findViewById(R.id.voicemail_details_save_layout);
            saveButton.setVisibility(View.INVISIBLE);
        }

        RelativeLayout callback = (RelativeLayout) view.findViewById(R.id.voicemail_details_callback_layout);
        callback.setOnClickListener(callbackClickListener);

        RelativeLayout sendMessageLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_sms_layout);
        sendMessageLayout.setOnClickListener(smsClickListener);

        // Texting is offered only when chat is enabled for the session.
        if (!UserSession.isChatEnabled(getContext())) {
            sendMessageLayout.setVisibility(View.GONE);
        }

        RelativeLayout save = (RelativeLayout) view.findViewById(R.id.voicemail_details_save_layout);
        save.setOnClickListener(saveClickListener);
        if (VoicemailFragment.getFolderName().equals("vmail/save")) {
            save.setVisibility(View.GONE);
        }

        RelativeLayout forward = (RelativeLayout) view.findViewById(R.id.voicemail_details_forward_layout);
        forward.setOnClickListener(forwardClickListener);
        // The forward action is hidden whenever the session's contactsEnabled flag is true.
        if (UserSession.instance.contactsEnabled) {
            forward.setVisibility(View.GONE);
        }

        RelativeLayout contactLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_contact_layout);
        CircleImageView availabilityIndicator = (CircleImageView) view.findViewById(R.id.voicemail_details_availability_circle);

        // A matched contact gets a tappable contact row and a presence colour. Otherwise the row,
        // the dot and its border circle are removed.
        if (contact != null) {
            contactLayout.setOnClickListener(contactClickListener);
            contactLayout.setVisibility(View.VISIBLE);
            Contact.setPresenceColor(availabilityIndicator, contact);
        } else {
            contactLayout.setVisibility(View.GONE);
            availabilityIndicator.setVisibility(View.GONE);
            view.findViewById(R.id.border_circle).setVisibility(View.GONE);
        }

        RelativeLayout delete = (RelativeLayout) view.findViewById(R.id.voicemail_details_delete_layout);
        delete.setOnClickListener(deleteClickListener);
        // Deleting is not offered from the trash folder.
        if (VoicemailFragment.getFolderName().equals("trash")) {
            delete.setVisibility(View.GONE);
        }

        try {
            // A second lookup is cast to Account. A match of another Contact type throws
            // ClassCastException, which is caught, and the label then keeps its layout text. The
            // label changes only for an Account whose extension is non-null.
            Account account = (Account) ContactUtility.findContact(voicemail.fromNumber);
            if (account != null) {
                if (account.getExtension() != null) {
                    sendMessage.setText(getString(R.string.send_chat_message));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		return view;
	}
	
	@Override
    public void onResume() {
        // On every resume the host toolbar is refreshed, the menu is hidden and the title is
        // cleared.
        super.onResume();
        ((LinphoneActivity) getActivity()).updateToolbar();
        ((LinphoneActivity) getActivity()).setMenuVisible(false);
        ((LinphoneActivity) getActivity()).setToolbarTitle("");
    }
}
