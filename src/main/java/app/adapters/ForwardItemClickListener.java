/*
 * Applies a tapped contact to the forward dialog: its extension becomes forwardNumber and the
 * search query, the search view is hidden, and the pick is flagged.
 */
package app.adapters;

import android.view.View;
import android.widget.AdapterView;

class ForwardItemClickListener implements AdapterView.OnItemClickListener {
    final ForwardClickListener parent;

    ForwardItemClickListener(ForwardClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.setSelected(true);
        this.parent.adapter.forwardNumber = this.parent.adapter.contactAdapter.getContact(position).getExtension();
        this.parent.adapter.searchView.setQuery(this.parent.adapter.forwardNumber, true);
        this.parent.adapter.searchView.setVisibility(View.GONE);
        // Set last, because the submitting setQuery above clears this flag.
        this.parent.adapter.contactSelected = true;
    }
}
