/*
 * Shows call records in a RecyclerView and can append a placeholder record as a loading row while
 * more history is fetched. Records that isPlaceholder accepts use view type 0 and a plain loading
 * layout. Other records use a data-bound call item that receives the ResultListener and, for
 * records in the current domain, a contact looked up by number. The search filter replaces calls
 * with matches, while originalCalls keeps the list last given by the constructor or setCalls;
 * clearing the query restores that list.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.List;

import app.auth.ContactUtility;
import app.call.ResultListener;
import app.calls.CallRecord;
import app.databinding.CallItemModel;
import app.util.AppLog;

import org.linphone.LinphoneActivity;

public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final ResultListener historyHelper;
    /**
     * Starts as the same object as calls, so addLoadingItem and removeLoadingItem also change it
     * until a filter result gives calls a new list.
     */
    private List<CallRecord> originalCalls;

    /**
     * A record counts as a placeholder when it is null, or when its number, name and start time
     * are null and its call type and duration are 0.
     */
    private boolean isPlaceholder(CallRecord callRecord) {
        return callRecord == null || (
            callRecord.getNumber() == null &&
            callRecord.getCallType() == 0 &&
            callRecord.getName() == null &&
            callRecord.getStartTime() == null &&
            callRecord.getDuration() == 0
        );
    }
    private ArrayList<CallRecord> calls;

    private final Filter filter;

    public CallHistoryAdapter(ArrayList<CallRecord> calls, ResultListener helper) {
        this.calls = calls;
        this.originalCalls = calls;
        historyHelper = helper;
        filter = new CallFilter();
        notifyDataSetChanged();
    }

    public static class CallViewHolder extends RecyclerView.ViewHolder {
        /**
         * Public so onBindViewHolder can set the history helper on it before bind.
         */
        public final CallItemModel binding;
        public CallViewHolder(CallItemModel binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
        public void bind(CallRecord callRecord) {
            binding.setCallRecord(callRecord);
            // executePendingBindings applies the new record right away, so a recycled row does not
            // briefly show the previous record.
            binding.executePendingBindings();
        }
    }

    /**
     * Holds no views of its own; the loading layout needs no binding.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ArrayList<CallRecord> getCalls() {
        // Returns the live list, not a copy. After a search it is the filtered list.
        return calls;
    }

    /**
     * null becomes an empty list. A redraw is always requested. A cleared search widens back to
     * this list.
     */
    public void setCalls(ArrayList<CallRecord> callRecords) {
        // The size is taken before null is replaced, so a null argument logs 0.
        int size = callRecords != null ? callRecords.size() : 0;
        AppLog.debug("CallHistoryAdapter", "setData, size: " + size);

        if (callRecords == null) {
            callRecords = new ArrayList<>();
        }

        this.calls = callRecords;
        this.originalCalls = callRecords;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Null entries are skipped here, and getItemViewType gives them the loading type as well.
        CallRecord current = calls.get(position);

        if (current != null && !(holder instanceof LoadingViewHolder)) {
            CallViewHolder vh = (CallViewHolder) holder;
            vh.binding.setHistoryHelper(historyHelper);

            LinphoneActivity activity = LinphoneActivity.instance();
            // The contact is looked up at most once per record: it is stored on the record, so
            // later binds skip the lookup. The lookup only happens when the activity exists and
            // the record belongs to the current domain.
            if (current.contact == null && activity != null && current.isCurrentDomain(activity)) {
                current.contact = ContactUtility.findContact(current.number);
            }

            vh.bind(current);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes from getItemViewType for placeholder records.
        if (viewType == 0) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_layout, parent, false));
        }
        final CallItemModel binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_call_history, parent, false);
        return new CallViewHolder(binding);
    }

    public void addLoadingItem() {
        // Appends only when the last entry is not already a placeholder, so repeated calls leave a
        // single loading row. The old size is the index of the new last row.
        if (!isPlaceholder(calls.get(calls.size() - 1))) {
            AppLog.debug("CallHistoryAdapter", "adding loading view");
            int index = calls.size();
            calls.add(new CallRecord());
            notifyItemInserted(index);
        }
    }

    public void removeLoadingItem() {
        // Removes the last entry only when it is a placeholder, and does nothing on an empty list.
        if (!calls.isEmpty() && isPlaceholder(calls.get(calls.size() - 1))) {
            AppLog.debug("CallHistoryAdapter", "removing loading view");
            int index = calls.size();
            calls.remove(index - 1);
            notifyItemRemoved(index - 1);
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        return calls != null ? calls.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isPlaceholder(calls.get(position)) ? 0 : 1;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. One FilterResults object is reused for every run.
     */
    private class CallFilter extends Filter {

        private String lastQuery = "";
        private final FilterResults results = new FilterResults();

        /**
         * The name is split at the first space, so "ANN LEE SMITH" gives "ANN" and "LEE SMITH". A
         * query is matched against each part or the number, never across the space. Placeholder
         * rows are skipped; otherwise name and number must not be null.
         */
        public void filterCalls(List<CallRecord> original, CharSequence constraint) {
            // The matches are collected into a new list, so the list being filtered is never
            // changed.
            List<CallRecord> contacts = new ArrayList<>();
            boolean contains = false;

            for (CallRecord call : original) {
                if (isPlaceholder(call)) {
                    continue;
                }
                String callNameText = call.name;
                String callNameUpper = callNameText.toUpperCase();
                int space = callNameUpper.indexOf(' ');
                String firstName = callNameUpper;
                String lastName = "";
                if (space != -1) {
                    firstName = callNameUpper.substring(0, space);
                    lastName = callNameUpper.substring(space + 1);
                }
                String callNumber = call.getNumber();

                // Both sides are uppercased in the default locale, so name matching ignores case.
                // Digits in numbers are unaffected by uppercasing.
                String constraintUpper = constraint.toString().toUpperCase();

                if (firstName.contains(constraintUpper) || lastName.contains(constraintUpper)) {
                    contacts.add(call);
                    contains = true;
                }else if (callNumber.contains(constraintUpper)) {
                    contacts.add(call);
                    contains = true;
                }
            }

            // clear the list if there are no items to display
            if (!contains) {
                contacts.clear();
            }

            results.values = contacts;
            results.count = contacts.size();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty or null query restores originalCalls itself rather than a copy.
            if (constraint == null || constraint.length() == 0) {
                results.values = CallHistoryAdapter.this.originalCalls;
                results.count = CallHistoryAdapter.this.originalCalls.size();

                lastQuery = "";
            } else {
                // A query that does not extend the last one starts again from originalCalls.
                // Otherwise it narrows the list shown now.
                if (!constraint.toString().startsWith(lastQuery)) {
                    // For example, "AN" then "ANN" narrows the shown calls, while "ANN" then "AN"
                    // fails startsWith and searches originalCalls again.
                    filterCalls(originalCalls, constraint);
                }else {
                    filterCalls(calls, constraint);
                }
            }

            // lastQuery keeps the raw text, so the startsWith check is case-sensitive: "an" typed
            // after "AN" searches from originalCalls again.
            lastQuery = constraint != null ? constraint.toString() : "";
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches make calls the result list and redraw every row.
            if (results.count == 0) {
              calls = (ArrayList<CallRecord>)results.values;
              notifyDataSetChanged();

            } else {
              calls = (ArrayList<CallRecord>)results.values;
              notifyDataSetChanged();
            }

        }
    }
}
