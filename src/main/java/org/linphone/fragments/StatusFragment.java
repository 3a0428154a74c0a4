/*
 * Shows or hides this fragment's view from an active flag. The flag can be set before or after the
 * view exists, and it is applied each time a view is created.
 */
package org.linphone.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Registration-status strip of the login screen. While inactive (the login switches it off at
 * start) its view stays hidden.
 */
public class StatusFragment extends Fragment {

    private boolean active = true;

    /**
     * When the view already exists, its visibility is reapplied by running onViewCreated again
     * with a null bundle. Before that, the flag waits for the first onViewCreated.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (getView() != null) {
            onViewCreated(getView(), null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GONE rather than INVISIBLE, so the hidden strip takes no layout space.
        view.setVisibility(active ? View.VISIBLE : View.GONE);
    }
}
