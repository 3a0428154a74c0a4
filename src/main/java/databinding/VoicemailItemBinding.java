package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.auth.PhoneFormatter;
import app.calls.Voicemail;
import app.util.TimeAgoFormatter;

import com.yokonetworks.yokomobile.R;

/**
 * Binding for layout item_voicemail, a voicemail list row: caller (contact name, else the name
 * the server gives, else the number), number, age, length and transcription. Written by hand in
 * the shape the data-binding compiler would generate.
 */
public class VoicemailItemBinding extends ViewDataBinding {
    private Voicemail voicemail;
    private boolean dirty = true;

    public VoicemailItemBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        setRootTag(root);
    }

    public void setVoicemail(Voicemail voicemail) {
        this.voicemail = voicemail;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        Voicemail v = voicemail;
        if (v == null) {
            return;
        }
        View root = getRoot();
        String number = PhoneFormatter.format(v.fromNumber);
        String name = v.contact != null ? v.contact.getDisplayName(root.getContext())
                : v.fromName != null && !v.fromName.isEmpty() ? v.fromName : number;
        text(R.id.voicemailNameTextView, name);
        text(R.id.voicemailNumberTextView, number);
        text(R.id.voicemailRecordTimeTextView, v.recordTime == null ? "" : TimeAgoFormatter.formatTimeAgo(v.recordTime, root.getContext()));
        text(R.id.voicemailDurationTextView, duration(v.duration));
        text(R.id.voicemailTranscriptionTextView, v.transcription);
        text(R.id.voicemailTranscriptionFullTextView, v.transcription);
    }

    /** Whole seconds as m:ss (e.g. "75" gives "1:15"); text that is not a number as it is. */
    private static String duration(String seconds) {
        try {
            int total = Integer.parseInt(seconds);
            return total / 60 + ":" + (total % 60 < 10 ? "0" : "") + total % 60;
        } catch (NumberFormatException e) {
            return seconds == null ? "" : seconds;
        }
    }

    private void text(int id, String value) {
        ((TextView) getRoot().findViewById(id)).setText(value);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
