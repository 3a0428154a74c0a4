/*
 * Shows the user's greetings in a full-height bottom sheet as an expandable list built on
 * Greeting.greetings, with an add action, an empty-state button and a loading spinner. A static
 * load state decides which views are visible. onResume fetches greetings and shows the spinner
 * when the state is START, and onUpdate later switches to DATA, which shows either the list or the
 * empty view depending on the adapter's group count. onDestroy resets the state to START so that
 * the next instance fetches again. While the sheet is resumed, a listener mirrors window focus
 * into LinphoneService.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.adapters.GreetingsAdapter;
import app.calls.Greeting;
import app.tabs.MainTabFragment;
import app.util.AppLog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yokonetworks.yokomobile.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class GreetingsFragment extends BottomSheetDialogFragment implements View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {

    /**
     * Holds this fragment from onCreate and from each onResume until the next onPause, and is null
     * while the fragment is paused.
     */
    public static GreetingsFragment instance;
    public ExpandableListView expandableListView;
    public GreetingsAdapter adapter;
    private View rootView;
    private View listView;
    private View emptyView;
    private ProgressBar progressBar;
    private TextView selectText;
    private LinphoneActivity activity;
    /**
     * The group expanded most recently, or -1 until a group is expanded. onGroupExpand uses it to
     * keep at most one group open.
     */
    private int selectedGroup = -1;

    /**
     * Static, so the load state outlives a single fragment instance. Only onDestroy sets it back
     * to START.
     */
    private static MainTabFragment.LoadState state = MainTabFragment.LoadState.START;
    private static boolean firstVisit = true;

    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean focus) {
            AppLog.debug("GreetingsFragment", "hasFocus: " + focus);
            LinphoneService.setWindowFocused(focus);
        }
    };

    /**
     * Shows the list and the selection hint, collapses every expanded group so the list reappears
     * folded, then redraws it. A null adapter or list view throws inside, and the exception is
     * only printed.
     */
    private void showList() {
        try {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (selectText != null) {
                selectText.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            for (int i = 0; i < adapter.getGroups().size(); i++) {
                 if (expandableListView.isGroupExpanded(i))
                     expandableListView.collapseGroup(i);
             }
             adapter.notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * In the empty state only emptyView is visible; the selection hint is hidden as well.
     */
    private void showEmptyView() {

        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (selectText != null) {
            selectText.setVisibility(View.GONE);
        }
    }

    /**
     * In START it starts a fetch and shows the spinner. Any other state, LOADING included, goes
     * straight to DATA and shows whatever the adapter holds at that moment.
     */
    private void onFragmentVisible() {
        AppLog.debug("GreetingsFragment", "fragmentVisible: ");
        if (state == MainTabFragment.LoadState.START) {
            Greeting.getInstance().fetchGreetings();
            setState(MainTabFragment.LoadState.LOADING);
        } else {
            setState(MainTabFragment.LoadState.DATA);
        }
    }

    /**
     * Returns the display height in pixels, which requires the fragment to have an Activity
     * context.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        return screenHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a LinphoneActivity, or this cast throws ClassCastException.
        activity = (LinphoneActivity) getActivity();
        instance = this;
    }

    private void refreshStateUI() {
        AppLog.debug("GreetingsFragment", "refreshStateUI");
        // Does nothing until onCreateView has bound the views. setState has already stored the
        // state, and the next call shows it.
        if (listView == null || emptyView == null || progressBar == null)
            return;
        switch (state) {
            case START: {
                AppLog.debug("GreetingsFragment", "refreshStateUI: START");
                // falls through to show the loading state
            }
            case LOADING: {
                AppLog.debug("GreetingsFragment", "refreshStateUI: LOADING");
                showLoading();
                break;
            }
            case DATA: {
                AppLog.debug("GreetingsFragment", "refreshStateUI: DATA");
                // An adapter with no groups after loading shows the empty view instead of a blank
                // list.
                if (adapter.getGroups().size() == 0) {
                    showEmptyView();
                } else {
                    showList();
                }
                break;
            }
        }
    }

    /**
     * Stretches the sheet container to the full display height and expands it. If the container is
     * missing, nothing changes.
     */
    private void expandBottomSheet(final BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int windowHeight = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Each state change goes through here, so the visible views follow the new state at once.
     */
    private void setState(MainTabFragment.LoadState anState) {
        state = anState;
        refreshStateUI();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = super.onCreateDialog(savedInstanceState);

        // Expansion waits until the dialog is shown, when the sheet container can be found.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog localDialog = (BottomSheetDialog) dialog;
                expandBottomSheet(localDialog);
            }
        });

        return dialog;
    }

    /**
     * Unlike the empty state, the loading state keeps the selection hint visible while the spinner
     * runs.
     */
    public void showLoading() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (selectText != null) {
            selectText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the shared greetings list and starts a new fetch. The views change only when
     * onUpdate later sets DATA.
     */
    public void reload() {
        Greeting.greetings.clear();
        Greeting.getInstance().fetchGreetings();
    }

    /**
     * Switches to DATA only while the fragment has an activity; when detached, the stored state is
     * left unchanged.
     */
    public void onUpdate() {
        AppLog.debug("GreetingsFragment", "onUpdate: ");
        if (getActivity() != null) {
            setState(MainTabFragment.LoadState.DATA);
        }
    }

    /**
     * Returning false reports the child click as not handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v1, int groupPosition, int childPosition, long id) {
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_greetings, container, false);
        selectText = rootView.findViewById(R.id.greetings_select_text);

        // The empty-state button opens the add screen through the host, after first checking that
        // the host is not null.
        Button emptyButton = rootView.findViewById(R.id.greetings_empty_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    activity.openAddGreeting();
                }
            }
        });

        expandableListView = rootView.findViewById(R.id.greetings_list_view);

        if (firstVisit) {
            firstVisit = false;
        }
        listView = rootView.findViewById(R.id.greetings_list_view);
        emptyView = rootView.findViewById(R.id.greetings_empty_view);
        progressBar = rootView.findViewById(R.id.greetings_progress_bar);

        // The adapter is built on the shared Greeting.greetings list, the same list that reload()
        // clears.
        adapter = new GreetingsAdapter(activity, this, Greeting.greetings);

        expandableListView.setAdapter(adapter);
        expandableListView.setOnScrollListener(this);
        expandableListView.setOnGroupExpandListener(this);
        expandableListView.setOnChildClickListener(this);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_greetings));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.add_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_bar_add) {
                    activity.openAddGreeting();
                }
                return false;
            }
        });
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        return rootView;
    }

    /**
     * Stops the adapter's background loader first: it raises the cancelled flag, then interrupts
     * and drops the thread. Resetting the state to START makes the next sheet that opens fetch
     * greetings again.
     */
    @Override
    public void onDestroy() {
        if (adapter != null)
        {
            adapter.cancelled = true;
            if (adapter.loaderThread != null) {
                adapter.loaderThread.interrupt();
                adapter.loaderThread = null;
            }
        }
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        state = MainTabFragment.LoadState.START;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter's static cache each time the view is torn down.
        GreetingsAdapter.clearCache();
        super.onDestroyView();
    }

    /**
     * Sets the focus flag to false directly, because the listener is removed here, then forwards
     * the dismissal to the host when the host implements OnDismissListener.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Stops any loader still running for the previous group, then collapses the previously
     * selected group so only one stays open. For example, with group 0 open, expanding group 2
     * collapses group 0 and records 2.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        adapter.cancelled = true;
        if (adapter.loaderThread != null) {
            adapter.loaderThread.interrupt();
            adapter.loaderThread = null;
        }

        if (groupPosition != selectedGroup) {
            expandableListView.collapseGroup(selectedGroup);
        }
        selectedGroup = groupPosition;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * onFragmentVisible runs on every resume, so the views are brought in line with the static
     * state each time the sheet returns. The listener is removed before it is added so it is held
     * only once.
     */
    @Override
    public void onResume() {
        AppLog.debug("GreetingsFragment", "onResume: ");
        super.onResume();
        onFragmentVisible();
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance = this;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Clears any running animation on the list whenever the scroll state changes.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        view.clearAnimation();
    }

    /**
     * A fetch starts each time a view is created, independently of the load state that onResume
     * checks.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Greeting.getInstance().fetchGreetings();
    }
}
