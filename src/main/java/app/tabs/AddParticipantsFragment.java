/*
 * Builds a one-field dialog whose confirm button normalizes the typed text and hands it to
 * addParticipant, which validates it, works out the newcomer's form and the group's session id,
 * and asks the hosting LinphoneActivity to open that chat. The participant list from the arguments
 * is copied into a new list before the newcomer is added.
 */
package app.tabs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.api.ApiManager;
import app.auth.PhoneFormatter;
import app.calls.UserSession;
import app.util.AppLog;

import com.yokonetworks.yokomobile.R;

import org.linphone.LinphoneActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adds someone to a group conversation: the user types a number (SMS group, argument
 * "SMS Group") or an extension (chat group), and the conversation with everyone in it
 * (argument "already in convo") plus the newcomer opens under the session id those
 * participants hash to, the same way the chat screen computes it. Someone already in the
 * conversation, or text that is not a number, is refused with a message.
 */
public class AddParticipantsFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(requireContext());
        // The phone input type brings up a digit keyboard.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.add_participant_hint);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_participants)
                .setView(input)
                .setPositiveButton(R.string.add, (dialog, which) -> addParticipant(PhoneFormatter.normalize(input.getText().toString())))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void addParticipant(String number) {
        Bundle args = requireArguments();
        boolean sms = args.getBoolean("SMS Group");
        ArrayList<String> participants = args.getStringArrayList("already in convo") == null
                ? new ArrayList<>() : new ArrayList<>(args.getStringArrayList("already in convo"));
        // SMS form: a 10-digit number gets a leading "1", e.g. 2345678901 becomes 12345678901, and
        // other lengths stay; chat form: the extension plus "@" and the session's domain.
        String newcomer = sms ? (number.length() == 10 ? "1" + number : number) : number + "@" + UserSession.getDomain();
        LinphoneActivity activity = (LinphoneActivity) getActivity();
        // Existing SMS participants are compared in the same "1"-prefixed form, so 2345678901 and
        // 12345678901 count as the same person.
        if (number.isEmpty() || participants.stream().anyMatch(p -> (sms && p.length() == 10 ? "1" + p : p).equals(newcomer))) {
            if (activity != null) {
                activity.showMessage(getString(number.isEmpty() ? R.string.invalid_number : R.string.participant_already_added), -1);
            }
            return;
        }
        participants.add(newcomer);
        ArrayList<String> parts = new ArrayList<>();
        for (String part : participants) {
            // Every 10-digit entry gets the "1" prefix before sorting, so the id does not depend
            // on the form or order in which participants were stored.
            parts.add(part.length() == 10 ? "1" + part : part);
        }
        Collections.sort(parts);
        // Sorting, joining without separators and removing commas gives one string per set of
        // participants, which is hashed into the session id.
        String sessionId = ApiManager.hashString(String.join("", parts).replaceAll(",", ""));
        AppLog.debug("AddParticipantsFragment", "Adding " + newcomer + " to a group of " + (participants.size() - 1));
        if (activity != null) {
            activity.openChat(number, participants, sessionId);
        }
    }
}
