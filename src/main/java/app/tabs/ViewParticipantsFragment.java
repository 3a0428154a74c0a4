/*
 * Builds a list dialog from the participant strings in its arguments, resolving each to a contact
 * name or a formatted number. The add button appears only when setHost was called before the
 * dialog is created and the conversation is not read only; tapping it calls the host's onDone.
 */
package app.tabs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.auth.ContactUtility;
import app.auth.PhoneFormatter;
import app.call.Listener;
import app.calls.Contact;
import app.util.AppLog;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;

/**
 * Lists the other participants of a group conversation (argument "participants"): the contact's
 * name when one matches the number or extension, otherwise the formatted number. Unless the
 * conversation is read only ("is_read_only"), an add button closes the list and tells the host,
 * which then opens the add-participants dialog.
 */
public class ViewParticipantsFragment extends DialogFragment {

    /**
     * A plain field, so a fragment recreated by the system starts without a host and shows no add
     * button until setHost is called again.
     */
    private Listener host;

    public void setHost(Listener host) {
        this.host = host;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ArrayList<String> participants = args.getStringArrayList("participants");
        ArrayAdapter<String> names = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        if (participants != null) {
            for (String participant : participants) {
                // Only the part before '@' is looked up, e.g. "1001@host" gives "1001"; a plain
                // number is used whole.
                String number = participant.contains("@") ? participant.substring(0, participant.indexOf('@')) : participant;
                Contact contact = ContactUtility.findContact(number);
                // The contact's name is trimmed; the formatted number is shown as returned.
                names.add(contact != null ? contact.getDisplayName(requireContext()).trim() : PhoneFormatter.format(number));
            }
        }
        AppLog.debug("ViewParticipantsFragment", names.getCount() + " participants");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.participants_title)
                .setAdapter(names, null)
                .setNegativeButton(R.string.close, null);
        if (!args.getBoolean("is_read_only") && host != null) {
            builder.setPositiveButton(R.string.add_participants, (dialog, which) -> host.onDone());
        }
        return builder.create();
    }
}
