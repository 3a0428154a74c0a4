/*
 * Keeps a call record and a history helper. Each setter marks the binding dirty and requests a
 * rebind. executeBindings then looks up every view by id and draws the row from the record, using
 * the static CallRecord helpers. The call button's listener captures the record and helper from
 * that bind.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.call.ResultListener;
import app.calls.CallRecord;

import com.yokonetworks.yokomobile.R;

/**
 * Binding for layout item_call_history, a call history row, drawn with the CallRecord binding
 * helpers: type icon, contact name (else the name the record carries), the via-queue or number
 * line, age; a tap opens the call's details, the call button calls back through the history
 * helper. Written by hand in the shape the data-binding compiler would generate.
 */
public class CallItemModel extends ViewDataBinding {
    private CallRecord call;
    private ResultListener historyHelper;
    /**
     * Starts true, so a newly created binding reports pending bindings before its first draw.
     */
    private boolean dirty = true;

    public CallItemModel(DataBindingComponent component, View root) {
        // Observes no fields, which is why onFieldChange can always decline.
        super(component, root, 0);
        setRootTag(root);
    }

    public void setCallRecord(CallRecord call) {
        this.call = call;
        invalidateAll();
    }

    public CallRecord getCall() {
        return call;
    }

    public void setHistoryHelper(ResultListener historyHelper) {
        this.historyHelper = historyHelper;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        final CallRecord record = call;
        // With no record, the views keep whatever the previous bind drew, including its click
        // listeners.
        if (record == null) {
            return;
        }
        View root = getRoot();
        TextView name = root.findViewById(R.id.call_history_name);
        // Uses the matched contact's name with the record's number, and otherwise the name stored
        // on the record.
        if (record.contact != null) {
            CallRecord.setContactName(name, record.contact, record.number);
        } else {
            CallRecord.setPlainText(name, record.name);
        }
        CallRecord.setDisplayName(root.findViewById(R.id.call_history_number), record);
        CallRecord.setRelativeTime(root.findViewById(R.id.call_history_time), record.getStartTime());
        CallRecord.setCallTypeIcon(root.findViewById(R.id.call_history_type_icon), record.getCallType());
        CallRecord.setOnClickOpenDetails((CardView) root.findViewById(R.id.call_history_card), record);
        // Both values are captured at bind time, so a click always uses this bind's record; with
        // no helper, the button does nothing.
        final ResultListener helper = historyHelper;
        root.findViewById(R.id.call_history_call_button).setOnClickListener(v -> {
            if (helper != null) {
                helper.onResult(record);
            }
        });
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Declines every generic variable, so values only arrive through the typed setters.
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
