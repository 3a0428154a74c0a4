/*
 * Expands the forward dialog's search view when it is tapped, opening its query field.
 */
package app.adapters;

import android.view.View;

class SearchIconClickListener implements View.OnClickListener {
    final ForwardClickListener parent;

    SearchIconClickListener(ForwardClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        parent.adapter.searchView.setIconified(false);
    }
}
