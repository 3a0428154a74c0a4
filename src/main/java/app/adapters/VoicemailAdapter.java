/*
 * Backs the voicemail list: each voicemail row gets call-back, save, forward, info and delete
 * buttons, while a placeholder item at the end shows a loading row. Two lists are kept. voicemails
 * holds what is shown and is swapped by the filter; allVoicemails holds the full set that an empty
 * query restores. setData refills both, and addLoadingView and removeLoadingView add or drop the
 * trailing placeholder. The forward dialog's listeners read and write forwardNumber,
 * contactSelected, searchView and contactAdapter here, so that state belongs to whichever forward
 * dialog was opened last.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.yokonetworks.yokomobile.R;

import app.call.EventListener;
import app.call.OnItemActionListener;
import app.calls.Contact;
import app.calls.Voicemail;
import app.util.AppLog;
import app.voicemail.VoicemailFragment;

import app.actions.VoicemailActions;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneActivity;

import databinding.VoicemailItemBinding;

/**
 * Lists voicemails plus at most one trailing placeholder item, which is drawn as a loading row. It
 * is filterable by number or name and takes contact picks for the forward dialog.
 */
public class VoicemailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements EventListener, Filterable {

    /**
     * Forward dialog state, reset each time the dialog opens: forwardNumber is the picked
     * extension or typed text, and contactSelected is true only after a contact was picked, which
     * sending requires.
     */
    String forwardNumber;
    /**
     * Set by ForwardClickListener for the open dialog and null until one has been opened, so
     * onEvent needs a forward dialog to exist first.
     */
    SearchView searchView;
    boolean contactSelected;
    ContactAdapter contactAdapter;

    final LayoutInflater inflater;
    /**
     * Rows on screen; replaced by setData and by each filter result, so a reference from
     * getVoicemails can go stale after either.
     */
    private ArrayList<Voicemail> voicemails;
    /**
     * Unfiltered set that an empty query restores and that queries not extending the last one
     * search from.
     */
    private final List<Voicemail> allVoicemails;
    private final OnItemActionListener itemActionListener;
    private Filter filter;
    final Activity activity;

    public VoicemailAdapter(Activity activity,
                            ArrayList<Voicemail> voicemails,
                            OnItemActionListener itemActionListener) {

        super();
        // Both fields start as the same list instance, so items appended through voicemails, such
        // as the loading placeholder, also appear in allVoicemails until setData or a filter
        // result swaps voicemails.
        this.voicemails = voicemails;
        this.allVoicemails = voicemails;
        this.activity = activity;
        this.itemActionListener = itemActionListener;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notifyDataSetChanged();
    }

    private boolean containsNumber(String number){
        // Matches fromNumber exactly and case-sensitively against the shown list, not
        // allVoicemails.
        for (Voicemail voicemail : voicemails){
            if(voicemail.fromNumber.equals(number)){
                return true;
            }
        }
        return false;
    }

    /**
     * && binds tighter than ||, so this is true for null, or for the exact shape that
     * addLoadingView appends: not forwarded, empty number and transcription, and the other checked fields
     * null.
     */
    private boolean isPlaceholder(Voicemail voicemail){
        // When isForwarded is true the chain stops at once and the item counts as a real
        // voicemail.
        return voicemail == null || !voicemail.isForwarded
                && voicemail.fromNumber.equals("")
                && voicemail.fromName == null
                && voicemail.transcription.equals("")
                && voicemail.index == null
                && voicemail.recordTime == null
                && voicemail.contact == null
                && voicemail.vmailUrl == null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Placeholder rows carry no data; the loading layout is static.
        if (holder instanceof LoadingViewHolder) {
            return;
        }

        // Every non-loading holder comes from the VoicemailViewHolder branch of
        // onCreateViewHolder, so the cast holds for view type 1.
        final VoicemailViewHolder viewHolder = (VoicemailViewHolder) holder;
        // The button click handlers below capture this object and position at bind time, not at
        // click time.
        final Voicemail voicemail = voicemails.get(position);

        viewHolder.callbackButton.setTag(position);
        viewHolder.callbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinphoneActivity) activity).callNumber(voicemail.fromNumber,voicemail.fromName);
            }
        });

        viewHolder.saveButton.setTag(position);
        // The server update and the move to the saved folder run only while a VoicemailFragment
        // instance exists, but the confirmation message is shown either way.
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                if(voicemailFragment != null){
                    VoicemailActions.getInstance().performAction(activity, voicemail, "update", VoicemailFragment.getFolderName());
                    voicemailFragment.moveToSaved(voicemail);
                }

                ((LinphoneActivity) activity).showMessage(activity.getString(R.string.saved_voicemail),-1);
            }
        });


        viewHolder.forwardButton.setTag(position);
        // A fresh listener per bind carries this voicemail, so the dialog forwards the item the
        // row showed when it was bound.
        viewHolder.forwardButton.setOnClickListener(new ForwardClickListener(this, viewHolder, voicemail));


        viewHolder.infoButton.setTag(position);
        viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details screen receives the voicemail as a Serializable under the key
                // "voicemail".
                Bundle bundle = new Bundle();
                bundle.putSerializable("voicemail", voicemail);
                ((LinphoneActivity) activity).showVoicemailDetails(bundle);
            }
        });

        viewHolder.deleteButton.setTag(position);
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion asks for confirmation first; only the Yes button acts.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.delete_voicemail_title);
                alertDialogBuilder.setMessage(R.string.delete_voicemail_message);
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The fragment is looked up when Yes is pressed. The delete request
                        // depends only on the voicemail, the move to trash only on the fragment,
                        // and the message is shown in every case.
                        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                        if(voicemail != null){
                            VoicemailActions.getInstance().performAction(activity, voicemail, "delete", VoicemailFragment.getFolderName());
                        }


                        ((LinphoneActivity) activity).showMessage(activity.getString(R.string.deleted_voicemail),-1);
                        if(voicemailFragment != null){
                            voicemailFragment.moveToTrash(voicemail);
                        }
                    }
                });

                // Cancel does nothing beyond the dialog's own dismissal.
                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });



                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();

            }
        });

        // Unlike the buttons, the row click reads the position at click time and ignores clicks
        // while the holder has no adapter position, such as after its item was removed and before
        // the next layout.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = viewHolder.getAdapterPosition();
                if (itemActionListener != null && currentPosition != RecyclerView.NO_POSITION) {
                    itemActionListener.onItemClick(currentPosition, viewHolder.itemView);
                }
            }
        });

        // Both branches set visibility because holders are recycled and would keep the previous
        // row's state. Type 0 shows both buttons, type 1 shows delete only, and type 2 shows save
        // only.
        if (VoicemailFragment.getType() == 0
                || VoicemailFragment.getType() == 2) {
            viewHolder.saveButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.saveButton.setVisibility(View.GONE);
        }

        if (VoicemailFragment.getType() != 2) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
        }


        viewHolder.bind(voicemails.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // View type 0 comes from getItemViewType for placeholders; any other type gets a
        // data-bound voicemail row.
        if (viewType == 0) {
            View v = LayoutInflater.from(activity).inflate(R.layout.loading_layout, parent, false);
            vh = new LoadingViewHolder(v);
        } else {
            VoicemailItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.item_voicemail, parent, false);
            vh = new VoicemailViewHolder(binding);
        }
        return vh;
    }

    public void addLoadingView() {
        //Add an empty placeholder item to display the loading view at the end
        if(!isPlaceholder(voicemails.get(voicemails.size() - 1))){
            AppLog.debug("VoicemailAdapter", "adding loading view");
            // Taken before the add, so with 10 items the placeholder goes to position 10 and that
            // position is announced.
            int index = voicemails.size();
            voicemails.add(new Voicemail(null, null, null, null, "", "", null, false, ""));
            notifyItemInserted(index);
        }
    }

    public ArrayList<Voicemail> getVoicemails() {
        return voicemails;
    }

    public void removeVoicemail(Voicemail voicemail)
    {
        // contains, indexOf and remove all use equals; indexOf is read before removal so the
        // notification names the old position, and only the first match goes.
        if(voicemails.contains(voicemail))
        {
            int pos = voicemails.indexOf(voicemail);
            voicemails.remove(voicemail);
            notifyItemRemoved(pos);
        }
    }

    public void removeLoadingView() {
        //Remove the placeholder item if it is the last one

        if (!voicemails.isEmpty()) {
            // Only the last item is checked, so a placeholder elsewhere stays in place.
            if(isPlaceholder(voicemails.get(voicemails.size() - 1))){
                AppLog.debug("VoicemailAdapter", "removing loading view");
                // With 6 items the placeholder sits at position 5, which is both removed and
                // announced.
                int index = voicemails.size();
                voicemails.remove(index - 1);
                notifyItemRemoved(index - 1);
            }
        }
    }

    public void setData(ArrayList<Voicemail> voicemails) {

        AppLog.debug("VoicemailAdapter", "setData, size: " + voicemails.size());

        // The argument must not be the adapter's own shown list, as returned by getVoicemails,
        // because this clear would empty it before it is read.
        this.voicemails.clear();

        // New items go into a fresh list that becomes the shown list.
        ArrayList<Voicemail> temp = new ArrayList<>();

        for (Voicemail voicemail : voicemails){
            if(containsNumber(voicemail.fromNumber)){
                continue;
            }
            temp.add(voicemail);
        }
        // allVoicemails keeps its own instance and is refilled with the same items.
        allVoicemails.clear();
        allVoicemails.addAll(temp);
        this.voicemails = temp;

        // A full refresh, since both contents and size may change.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so lastQuery and the results object carry over between filter
        // runs.
        if (filter == null) {
            filter = new VoicemailFilter();
        }
        return filter;
    }

    @Override
    public void onEvent(Contact contact) {
        // setQuery with submit set to true runs ForwardQueryListener's submit callback, which
        // clears contactSelected, so the flag is set only afterwards.
        forwardNumber = contact.getExtension();
        searchView.setQuery(forwardNumber, true);
        searchView.setVisibility(View.GONE);
        contactSelected = true;
    }

    @Override
    public int getItemCount() {
        return voicemails != null ? voicemails.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks placeholder rows and 1 real voicemails; onCreateViewHolder relies on exactly
        // these two values.
        return isPlaceholder(voicemails.get(position)) ? 0 : 1;
    }

    /**
     * Holds one row's data binding plus its five action buttons, looked up once here rather than
     * on every bind.
     */
    static class VoicemailViewHolder extends RecyclerView.ViewHolder {

        private final VoicemailItemBinding binding;
        /**
         * The binding's root, the same view the superclass keeps as itemView.
         */
        private final View itemView;

        private final ImageView callbackButton;
        private final ImageView saveButton;
        private final ImageView forwardButton;
        private final ImageView infoButton;
        private final ImageView deleteButton;

        public VoicemailViewHolder(VoicemailItemBinding binding) {
            super(binding.getRoot());
            itemView = binding.getRoot();
            this.binding = binding;

            callbackButton = itemView.findViewById(R.id.voicemailCallBack);
            saveButton = itemView.findViewById(R.id.voicemailSave);
            forwardButton = itemView.findViewById(R.id.voicemailForward);
            infoButton = itemView.findViewById(R.id.voicemailInfo);
            deleteButton = itemView.findViewById(R.id.voicemailDelete);
        }

        public void bind(Voicemail voicemail) {
            // Runs the binding at once instead of on the next frame, so a recycled row never shows
            // the previous voicemail.
            binding.setVoicemail(voicemail);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for the trailing loading row; it carries no fields.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * An inner class so it can read and replace the adapter's lists. Following
     * android.widget.Filter, performFiltering runs off the main thread and publishResults runs on
     * it.
     */
    private class VoicemailFilter extends Filter {

        /**
         * One FilterResults object is filled and returned on every run.
         */
        private final FilterResults results;
        /**
         * The query from the previous run, used to decide whether a new query narrows it.
         */
        private String lastQuery;

        public VoicemailFilter() {
            results = new FilterResults();
            lastQuery = "";
        }

        /**
         * Matches a case-insensitive substring in number or name. Placeholder rows are skipped;
         * every other item needs a non-null number and name. When nothing matches, the result is
         * an empty list.
         */
        public void filterVoicemails(List<Voicemail> voicemails, CharSequence constraint) {
            boolean found = false;
            List<Voicemail> filteredVoicemails = new ArrayList<>();

            for (Voicemail voicemail : voicemails) {
                if (isPlaceholder(voicemail)) {
                    continue;
                }
                // Upper-casing both sides makes the match case-insensitive; for example, query
                // "an" matches the name "Dana", since "DANA" contains "AN".
                String id = voicemail.fromNumber.toUpperCase();
                String name = voicemail.fromName.toUpperCase();
                String query = constraint.toString().toUpperCase();

                if (id.contains(query) || name.contains(query)) {
                    filteredVoicemails.add(voicemail);
                    found = true;
                }
            }

            if (!found) {
                filteredVoicemails.clear();
            }

            results.values = filteredVoicemails;
            results.count = filteredVoicemails.size();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // An empty query shows the full list again and resets lastQuery.
            if (constraint == null || constraint.length() == 0) {
                results.values = allVoicemails;
                results.count = allVoicemails.size();
                lastQuery = "";
            } else {
                // A query that does not extend the last one restarts from the full list. Otherwise
                // the currently shown subset is searched. For example, "AB" after "A" searches the
                // subset, while "A" after "AB" searches everything.
                if (!constraint.toString().toUpperCase().startsWith(lastQuery.toUpperCase())) {
                    filterVoicemails(allVoicemails, constraint);
                } else {
                    filterVoicemails(voicemails, constraint);
                }

            }

            // Stored as typed; the check above upper-cases both sides before comparing.
            lastQuery = constraint.toString();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // values is always an ArrayList, built by filterVoicemails or the constructor's list
            // held in allVoicemails, so the cast holds. After an empty query voicemails is again
            // the same instance as allVoicemails.
            voicemails = (ArrayList<Voicemail>) results.values;
            notifyDataSetChanged();
        }
    }
}
