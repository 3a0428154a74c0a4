package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The toolbar's section spinner. Unlike a plain spinner it also reports choosing the item that
 * is already selected, so picking the current section again refreshes it.
 */
public class CustomSpinner extends AppCompatSpinner {
    private AdapterView.OnItemSelectedListener listener;
    /** Set while the listener runs, so a listener that selects the same item again is not called back. */
    private boolean notifying;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The listener told of every choice, including the current item again. */
    public void setListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && listener != null && !notifying) {
            notifying = true;
            try {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            } finally {
                notifying = false;
            }
        }
    }
}
