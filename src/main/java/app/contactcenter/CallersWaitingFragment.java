/*
 * Shows the callers-waiting layout with no data bound to it: onCreate copies the optional "param1"
 * and "param2" string arguments into fields, and onCreateView inflates the layout without
 * attaching it to the container.
 */
package app.contactcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.yokonetworks.yokomobile.R;

public class CallersWaitingFragment extends Fragment {

    private String firstParam;
    private String secondParam;

    public CallersWaitingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an arguments bundle, both fields stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_callers_waiting, container, false);
        return view;
    }
}
