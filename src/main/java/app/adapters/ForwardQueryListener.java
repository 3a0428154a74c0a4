/*
 * Tracks the forward dialog's search text. Every change becomes forwardNumber, and a submit also
 * filters the contact list and clears contactSelected, so typed text alone cannot be sent.
 */
package app.adapters;

import androidx.appcompat.widget.SearchView;

class ForwardQueryListener implements SearchView.OnQueryTextListener {
    final ForwardClickListener parent;

    ForwardQueryListener(ForwardClickListener parent) {
        this.parent = parent;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        parent.adapter.contactAdapter.getFilter().filter(s);
        parent.adapter.forwardNumber = s;
        parent.adapter.contactSelected = false;
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        parent.adapter.forwardNumber = s;
        return true;
    }
}
