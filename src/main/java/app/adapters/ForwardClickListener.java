/*
 * Opens the forward dialog for one voicemail row. It resets the forward state held on the shared
 * VoicemailAdapter, fills a contact list from ContactFragment's server contacts, and stores the
 * new ContactAdapter and SearchView on that adapter. The query, cancel and send listeners reach
 * them through this object. The positive button gets an empty handler when the dialog is built and
 * its real handler after show, so the send check can keep the dialog open.
 */
package app.adapters;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yokonetworks.yokomobile.R;

import app.calls.Contact;
import app.calls.Voicemail;
import app.voicemail.ContactFragment;

import java.util.ArrayList;

class ForwardClickListener implements View.OnClickListener {
    /**
     * The row's adapter, holder and voicemail, fixed when the row was bound; the helper listeners
     * read them through this instance.
     */
    final VoicemailAdapter adapter;
    final VoicemailAdapter.VoicemailViewHolder holder;
    final Voicemail voicemail;

    ForwardClickListener(VoicemailAdapter adapter, VoicemailAdapter.VoicemailViewHolder holder, Voicemail voicemail) {
        this.adapter = adapter;
        this.holder = holder;
        this.voicemail = voicemail;
    }

    @Override
    public void onClick(View v) {

        // Clears any pick left over from an earlier dialog, so sending fails until a contact is
        // chosen in this one.
        adapter.contactSelected = false;
        adapter.forwardNumber = "";

        AlertDialog.Builder forwardBuilder = new AlertDialog.Builder(adapter.activity);
        forwardBuilder.setTitle(R.string.forward_voicemail_title);

        View view = adapter.inflater.inflate(R.layout.dialog_forward_voicemail, null);

        RecyclerView rv = view.findViewById(R.id.contact_data_forward_voicemail);
        rv.setLayoutManager(new LinearLayoutManager(adapter.activity));
        rv.setHasFixedSize(true);

        // Copies only contacts whose extension is not exactly the empty string; with no
        // ContactFragment instance the list stays empty.
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        ContactFragment contactFragment = ContactFragment.getInstance();
        if(contactFragment != null) {
            for(int i = 0;i < contactFragment.serverContacts.size();i ++) {
                if(!"".equals(contactFragment.serverContacts.get(i).getExtension())) {
                    contacts.add(contactFragment.serverContacts.get(i));
                }
            }

        }
        // The adapter's shared contactAdapter now refers to this dialog's list; cancel and send
        // clear its filter, and query submits filter it.
        adapter.contactAdapter = new ContactAdapter(contacts, adapter, false, ((RecyclerView.ViewHolder) holder).itemView.getContext());
        rv.setAdapter(adapter.contactAdapter);

        SearchManager searchManager = (SearchManager) adapter.activity.getSystemService(Context.SEARCH_SERVICE);

        adapter.searchView = (SearchView) view.findViewById(R.id.forwardVoicemailSearch);

        // Binds the search view to the activity's searchable configuration.
        SearchableInfo info = searchManager.getSearchableInfo(adapter.activity.getComponentName());
        adapter.searchView.setSearchableInfo(info);

        try {
            adapter.searchView.findViewById(R.id.lv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SearchView.OnQueryTextListener queryTextListener = new ForwardQueryListener(this);
        adapter.searchView.setOnQueryTextListener(queryTextListener);

        adapter.searchView.setOnClickListener(new SearchIconClickListener(this));

        new ForwardItemClickListener(this);
        rv.setClickable(false);


        forwardBuilder.setView(view);

        // Android dismisses the dialog after a handler set this way runs, so this one is empty and
        // the real handler is attached after show.
        forwardBuilder.setPositiveButton(R.string.forward, new ForwardConfirmListener(this));

        forwardBuilder.setNegativeButton(R.string.cancel, new CancelForwardListener(this));


        final AlertDialog dialog = forwardBuilder.create();
        dialog.show();

        // getButton returns the button only once the dialog has been shown. Setting the button's
        // own OnClickListener replaces the auto-dismissing handler, so ForwardSendClickListener
        // decides when to close.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new ForwardSendClickListener(this, dialog));
    }
}
