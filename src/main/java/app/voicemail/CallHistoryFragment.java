/*
 * Shows the call history in four tabbed lists (all, missed, incoming, outgoing) fed by one
 * CallHistoryViewModel observer that sorts each record into the right lists and hands them to four
 * CallHistoryAdapter instances. Loads start through CallRecord.getInstance().loadHistory("0") from
 * onSelected, resetCallHistory or loadMore, and the results come back through the observer, while
 * onRefreshDone ends a swipe refresh by stopping spinners and hiding the loading footer. Load
 * state, the selected tab and the refresh flags are static, so they are shared by every instance
 * and outlive a recreated fragment. setupViewModel must run in onCreate before onCreateView,
 * because selectTab there needs the adapters.
 */
package app.voicemail;

import app.tabs.MainTabFragment;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.CallHistoryAdapter;

import app.auth.ConfigLoader;
import app.auth.ContactUtility;
import app.auth.SecurePrefs;

import app.calls.CallRecord;
import app.calls.Contact;

import app.call.ResultListener;

import app.callqueue.CallQueue;

import app.history.CallHistoryViewModel;

import app.viewmodel.CallQueueViewModel;

import app.util.AppLog;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;
import com.yokonetworks.yokomobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneActivity;

public class CallHistoryFragment extends Fragment implements LazyListView.ItemClickListener, ResultListener {
    /**
     * Static handle set in onCreate, onResume and setUserVisibleHint and set back to null in
     * onDetach, so it may be null whenever no instance is attached.
     */
    public static CallHistoryFragment instance;
    /**
     * Shared load state that drives refreshState, which treats START and LOADING as the loading
     * view and DATA as the list or the empty view; resetState puts it back to START so the next
     * onCreate moves it to LOADING.
     */
    private static MainTabFragment.LoadState state = MainTabFragment.LoadState.START;
    /**
     * Tab index used by currentAdapter, selectTab and updateCallDetails: 0 all, 1 missed, 2
     * incoming, 3 outgoing.
     */
    public static int selectedTab = 0; // TAB_ALL
    /**
     * True from a swipe refresh until onRefreshDone; while set, the observer fills the adapters
     * without refreshing the list or state, and refreshState keeps the loading view hidden.
     */
    private static boolean pendingRefresh = false;
    private static int timesUpdated = 0;
    /**
     * Item count of the all list, captured in loadMore before a load, that onRefreshDone compares
     * against to tell whether the load added rows.
     */
    private static int lastSize = 0;
    /**
     * Size of the last list passed to setCallHistory, recorded only when a view model exists.
     */
    public static int lastCount = 0;
    public static boolean needsReload = false;

    public CallHistoryAdapter allAdapter;
    public CallHistoryAdapter missedAdapter;
    public CallHistoryAdapter incomingAdapter;
    public CallHistoryAdapter outgoingAdapter;
    private CallHistoryViewModel viewModel;
    private SwipeRefreshLayout dataRefreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private LazyListView listView;
    private TextView emptyText;
    private View loadingView;
    private int firstVisiblePosition = 0;
    private int topOffset = 0;
    /**
     * Gate for loadMore: cleared when a load starts and set again by the observer when its result
     * arrives.
     */
    private boolean needsLoad = true;
    private ArrayList<CallQueue> queues = new ArrayList<>();
    /**
     * Maps selectedTab to its adapter; any value outside 1 to 3, including 0, falls back to the
     * all adapter.
     */
    private CallHistoryAdapter currentAdapter(){
        switch (selectedTab) {
            case 1:
                return missedAdapter;
            case 2:
                return incomingAdapter;
            case 3:
                return outgoingAdapter;
            default:
                return allAdapter;
        }
    }
    /**
     * Sizes the list's item view cache from total device RAM at 10 items per whole gigabyte,
     * falling back to 40 when reading memory throws, for example with no attached activity.
     */
    private int memoryCacheSize(){
        int cacheSize = 40;
        try {
            // Determine the total device memory in bytes
            final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long totalMemoryBytes = memoryInfo.totalMem;

            // Convert total memory to gigabytes
            double totalMemoryGB = (double) totalMemoryBytes / (1024 * 1024 * 1024);

            // 10 cache items per whole gigabyte of memory
            cacheSize = (int) totalMemoryGB * 10; // e.g., 1 GB memory means 10 cache items
        } catch (Exception e){
            e.printStackTrace();
        }
        return cacheSize;
    }
    /**
     * Sets which of the loading view, list and empty view is visible from the shared state; it
     * does nothing until the views from onCreateView exist, and any state other than START,
     * LOADING or DATA leaves visibility unchanged.
     */
    private void refreshState(){
        if(listView != null && emptyRefreshLayout != null && loadingView != null) {
            switch (state) {
                case LOADING:
                case START:
                    dataRefreshLayout.setVisibility(View.GONE);
                    emptyRefreshLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    // During a swipe refresh the refresh layout's spinner is the progress
                    // indicator, so the full loading view stays hidden.
                    if(!pendingRefresh)
                        loadingView.setVisibility(View.VISIBLE);
                    AppLog.debug("CallHistoryFragment", "refreshStateUI: Setting loading view");
                    break;
                case DATA:
                    loadingView.setVisibility(View.GONE);
                    // The choice between list and empty view uses the adapter of the selected tab,
                    // so one tab may show rows while another shows its empty message.
                    if (currentAdapter().getItemCount() > 0) {
                        dataRefreshLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        emptyRefreshLayout.setVisibility(View.GONE);
                    } else {
                        dataRefreshLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        emptyRefreshLayout.setVisibility(View.VISIBLE);
                        AppLog.debug("CallHistoryFragment", "refreshStateUI: Setting empty view");
                    }
                    break;
            }
        }
    }
    /**
     * Reads the stored map of missed call notifications, cancels one notification per key using
     * the key's hashCode as its id, clears the badge on tab 2 and clears the stored map; with no
     * stored map nothing is cancelled and the badge is left alone.
     */
    private void cancelMissedNotifications(){
        if(getActivity() != null) {
            // Cancel notifications and clear badge
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            String json = SecurePrefs.getStringSafe(prefs, "missed_call_notifications", null);
            if (json != null) {
                AppLog.debug("Serialized notification map", json);
                Map<String, ArrayList<Integer>> bundle = ConfigLoader.deserializeMap(json);
                NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                for (String key : bundle.keySet()) {
                    manager.cancel(key.hashCode());
                }
                MainTabFragment.setTabBadge(2, 0);
                // Storing null through the editor removes the key, so the next read returns the
                // null default and skips this block.
                prefs.edit().putString("missed_call_notifications", null).apply();
            }
        }
    }
    /**
     * Only resets the shared state; the views update the next time refreshState runs.
     */
    public static void resetState(){
        state = MainTabFragment.LoadState.START;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is requested here, but onCreateOptionsMenu hides both the search and
        // add contact items.
        setHasOptionsMenu(true);
        // Off screen until the pager selects this page, which then shows its menu.
        setMenuVisibility(false);
        // A first creation, or one after resetState, moves START to LOADING so the loading view
        // shows until the first result; a later instance keeps the DATA state left by an earlier
        // one.
        instance = this;
        if(state.equals(MainTabFragment.LoadState.START))
            updateState(MainTabFragment.LoadState.LOADING);
        // Builds the four adapters, which selectTab in onCreateView attaches to the list, so this
        // must come before the view is created.
        setupViewModel();
    }
    private void onTabSwitched(){
        refreshState();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_tabs_menu, menu);
        // The inflated menu is published through MainTabFragment.toolMenu for use outside this
        // fragment.
        MainTabFragment.toolMenu = menu;
        MenuItem actionItem = menu.findItem(R.id.action_bar_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (actionItem != null) {
            actionItem.setVisible(false);
            searchView = (SearchView) MenuItemCompat.getActionView(actionItem);
        }
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting a query only logs it and consumes the event; filtering happens on
                    // every text change instead.
                    AppLog.info("CallHistoryFragment","onQueryTextSubmit" + query);
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String query) {
                    // All four adapters are filtered with the same query, so switching tabs while
                    // a query is active shows the same filter.
                    allAdapter.getFilter().filter(query);
                    missedAdapter.getFilter().filter(query);
                    incomingAdapter.getFilter().filter(query);
                    outgoingAdapter.getFilter().filter(query);
                    return true;
                }
            });
        }
        MenuItem addContactItem = menu.findItem(R.id.action_bar_add_contact);
        if (addContactItem != null) {
            addContactItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        // The queue view model is scoped to this fragment, but its observer is tied to the
        // activity's lifecycle, so it stays registered for as long as the activity lives.
        CallQueueViewModel queueViewModel = new ViewModelProvider(this).get(CallQueueViewModel.class);
        queueViewModel.fetchQueues(true, getContext());
        queueViewModel.getQueues().observe(requireActivity(), new Observer<List<CallQueue>>() {
            @Override
            public void onChanged(List<CallQueue> callQueues) {
                if(callQueues != null) {
                    AppLog.debug("CallHistoryFragment", "All call queues fetched, size is " + callQueues.size());
                    // Each non-null emission replaces the whole queue list that resolveQueueName
                    // searches; a null emission keeps the previous list.
                    queues = new ArrayList<>(callQueues);
                }
            }
        });
        dataRefreshLayout = view.findViewById(R.id.call_history_data_parent_view);
        emptyRefreshLayout = view.findViewById(R.id.call_history_empty_parent_view);
        listView = view.findViewById(R.id.call_history_data_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setHasFixedSize(true);
        // The cache size comes from device RAM; see memoryCacheSize for the arithmetic and the
        // fallback.
        listView.setItemViewCacheSize(memoryCacheSize());
        listView.setFragmentType(0);
        loadingView = view.findViewById(R.id.call_history_loading_view);
        emptyText = view.findViewById(R.id.call_history_empty_text);
        dataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe on the list starts a reload from the first page, and the flag then holds
                // back observer-driven UI changes until onRefreshDone clears it.
                resetCallHistory();
                pendingRefresh = true;
            }
        });
        emptyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The empty view has its own refresh layout with the same behaviour, so a user on
                // an empty tab can still pull to reload.
                resetCallHistory();
                pendingRefresh = true;
            }
        });
        if(listView != null) {
            // Posting defers showing the footer until after the list's next layout pass.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.showLoadingFooter();
                }
            });
        }
        listView.setListener(this);
        // Re-applies the stored tab to the new list; since the index is unchanged, onTabSwitched
        // does not run and visibility is left to the existing state.
        selectTab(selectedTab);
        return view;
    }
    @Override
    public void onDetach(){
        if(viewModel != null) {
            // Stops any history load still in flight so its result cannot reach a detached
            // fragment.
            viewModel.cancel();
        }
        instance = null;
        super.onDetach();
    }
    /**
     * Refreshes the views only when the state actually changes, which is why the observer also
     * calls refreshState itself when the state is already DATA.
     */
    private void updateState(MainTabFragment.LoadState state) {
        AppLog.debug("CallHistoryFragment", "UpdateState: " + state);
        if(CallHistoryFragment.state != state){
            CallHistoryFragment.state = state;
            refreshState();
        }
    }
    /**
     * Wires the activity's navigation spinner to selectTab; if the spinner lookup or the
     * LinphoneActivity cast throws, it returns without attaching a listener.
     */
    private void setupSpinner(){
        CustomSpinner spinnerV;
        try{
            spinnerV = requireActivity().findViewById(R.id.nav_spinner);
            ((LinphoneActivity)requireActivity()).setupNavigation();
            ((LinphoneActivity)requireActivity()).refreshNavigation();
        } catch (Exception e) {
            return;
        }
        if(spinnerV != null) {
            spinnerV.setListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectTab(position);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // A stored tab other than the first is pushed back into the spinner so the spinner and
            // the list agree after the fragment returns.
            if(selectedTab != 0)
                spinnerV.setSelection(selectedTab);
        }
        ((LinphoneActivity)requireActivity()).refreshNavigation();
    }

    /**
     * Asks the tab host, when present, to show the call history tab, then re-wires the navigation
     * spinner.
     */
    private void refreshActivityUi(){
        if(MainTabFragment.getInstance() != null)
            MainTabFragment.getInstance().showCallHistoryTab();
        setupSpinner();
    }
    /**
     * Attaches the adapter and empty text for tabs 0 to 3; any other index is still stored but
     * leaves the current adapter and text in place.
     */
    private void selectTab(int tab){
        int lastSelected = selectedTab;
        selectedTab = tab;
        switch (selectedTab) {
            case 0:
                listView.setAdapter(allAdapter);
                emptyText.setText(R.string.no_call_history_all_message);
                break;
            case 1:
                listView.setAdapter(missedAdapter);
                emptyText.setText(R.string.no_call_history_missed_message);
                break;
            case 2:
                listView.setAdapter(incomingAdapter);
                emptyText.setText(R.string.no_call_history_incoming_message);
                break;
            case 3:
                listView.setAdapter(outgoingAdapter);
                emptyText.setText(R.string.no_call_history_outgoing_message);
                break;
        }
        // The views are refreshed only on a real change, so the empty or list view matches the
        // newly selected adapter.
        if(lastSelected != selectedTab)
            onTabSwitched();
    }

    private void setupViewModel(){
        AppLog.debug("CallHistoryFragment", "setViewModel");
        allAdapter = new CallHistoryAdapter(new ArrayList<>(), this);
        missedAdapter = new CallHistoryAdapter(new ArrayList<>(), this);
        incomingAdapter = new CallHistoryAdapter(new ArrayList<>(), this);
        outgoingAdapter = new CallHistoryAdapter(new ArrayList<>(), this);

        viewModel = new ViewModelProvider(this).get(CallHistoryViewModel.class);
        // Rebuilds all four lists from the full history on each emission; an empty history gives
        // four empty lists.
        viewModel.getCallHistory().observe(this, new Observer<List<CallRecord>>() {
            @Override
            public void onChanged(List<CallRecord> calls) {
                AppLog.debug("CallHistoryFragment", "Call history size: " + calls.size());
                ArrayList<CallRecord> all = new ArrayList<>();
                ArrayList<CallRecord> missed = new ArrayList<>();
                ArrayList<CallRecord> incoming = new ArrayList<>();
                ArrayList<CallRecord> outgoing = new ArrayList<>();
                // Each record is placed by comparing its start time with the first record's: newer
                // ones go to the front and the rest to the end. For start times 10:00, 09:00,
                // 11:00 the first is not after itself and is appended, 09:00 is appended, and
                // 11:00 goes on top, giving 11:00, 10:00, 09:00.
                for(CallRecord call : calls){
                    try {
                        if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(call.getStartTime()).after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(calls.get(0).getStartTime()))) {
                            // Newer than the first record: put it on top
                            if (!all.contains(call))
                                all.add(0, call);
                            // Type 2 records go into both the missed and incoming lists, type 0
                            // only into incoming, and types 1 and 3 into outgoing; the contains
                            // checks keep a record from being added twice to a list.
                            if (call.getCallType() == 2 && !missed.contains(call)) {
                                missed.add(0, call);
                                if(!incoming.contains(call))
                                    incoming.add(0, call);
                            }
                            if (call.getCallType() == 0 && !incoming.contains(call))
                                incoming.add(0, call);
                            if ((call.getCallType() == 3 || call.getCallType() == 1) && !outgoing.contains(call)) {
                                outgoing.add(0, call);
                            }
                        } else {
                            if(!all.contains(call)) {
                                all.add(call);
                            }
                            if (call.getCallType() == 2 && !missed.contains(call)) {
                                missed.add(call);
                                if(!incoming.contains(call))
                                    incoming.add(call);
                            }
                            if (call.getCallType() == 0 && !incoming.contains(call))
                                incoming.add(call);
                            if ((call.getCallType() == 3 || call.getCallType() == 1) && !outgoing.contains(call)) {
                                outgoing.add(call);
                            }
                        }
                    } catch (Exception e){
                        // Unparseable date
                        if(!all.contains(call)) {
                            // A record whose date cannot be parsed goes to the front of the all
                            // list when it came from a refresh and to the end otherwise. In the other lists it is
                            // always appended.
                            all.add(call.isAscending() ? 0 : all.size(), call);
                        }
                        if (call.getCallType() == 2 && !missed.contains(call)) {
                            missed.add(call);
                            if(!incoming.contains(call))
                                incoming.add(call);
                        }
                        if (call.getCallType() == 0 && !incoming.contains(call))
                            incoming.add(call);
                        if ((call.getCallType() == 3 || call.getCallType() == 1) && !outgoing.contains(call)) {
                            outgoing.add(call);
                        }
                    }
                }
                // The adapters are filled even during a swipe refresh, so the new rows are present
                // when onRefreshDone refreshes the list.
                allAdapter.setCalls(all);
                missedAdapter.setCalls(missed);
                outgoingAdapter.setCalls(outgoing);
                incomingAdapter.setCalls(incoming);
                if (!pendingRefresh) {
                    listView.refreshList();
                    // updateState only redraws on a change, so refreshState is called too in order
                    // to switch between list and empty view when the state is already DATA.
                    updateState(MainTabFragment.LoadState.DATA);
                    refreshState();
                }
                // This re-arms loadMore. It stays false from the moment a load starts until its
                // result arrives here, so scrolling cannot start a second overlapping load.
                needsLoad = true;
            }
        });
    }
    /**
     * Passes the list to the view model, whose observer then rebuilds the tab lists; without a
     * view model the call is ignored and lastCount keeps its value.
     */
    public void setCallHistory(ArrayList<CallRecord> calls){
        if(viewModel != null) {
            viewModel.setCallHistory(calls);
            lastCount = calls.size();
        }
    }

    /**
     * Attaches a contact to every record in the all list whose number equals the contact's cell,
     * home, work or extension number, setting the record's display name and contact. Only the all
     * adapter is given the updated list.
     */
    public void addContactToHistory(Contact contact){
        if(contact == null) return;
        CallRecord contactCallRecord;
        ArrayList<CallRecord> updatedList = allAdapter.getCalls();
        for(int i = 0; i < updatedList.size(); i++){
            contactCallRecord = updatedList.get(i);
            if(contactCallRecord != null && ((contact.getCellNumber() != null && contact.getCellNumber().equals(contactCallRecord.number)) ||
                    (contact.getHomeNumber() != null && contact.getHomeNumber().equals(contactCallRecord.number)) ||
                    (contact.getWorkNumber() != null && contact.getWorkNumber().equals(contactCallRecord.number)) ||
                    (contact.getExtension() != null && contact.getExtension().equals(contactCallRecord.number)))){
                contactCallRecord.name = contact.getDisplayName(getContext());
                contactCallRecord.contact = contact;
                updatedList.set(i, contactCallRecord);
                AppLog.debug("CallHistoryFragment","addContactToCallHistory: CallHistory added: "+contactCallRecord.name + "in position: " + i);
            }
        }
        allAdapter.setCalls(updatedList);
        if(listView != null)
            listView.refreshList();
    }
    /** Empties the stored history (a reload from the start, a logout: the next user's list starts empty). */
    public void clearHistory(){
        if(viewModel != null) {
            viewModel.clear();
        }
    }
    /**
     * Stops the current history load without clearing what is already stored.
     */
    public void cancelLoad(){
        if(viewModel != null) {
            viewModel.cancel();
        }
    }
    /**
     * Turns a queue address into the queue's description: "sales@host" is cut to "sales", and if a
     * queue named "sales" has a description, that description is returned. With no match the cut
     * name is returned, while with no queues loaded the name comes back uncut.
     */
    public String resolveQueueName(String name){
        if(name == null || name.equals("")) return "";
        if(queues != null && !queues.isEmpty()){
            if(name.contains("@")){
                name = name.substring(0, name.indexOf("@"));
            }
            for(CallQueue queue : queues){
                if(queue != null){
                    AppLog.debug("CallHistoryFragment","Each queue: "+queue);
                    if(queue.getDescription() != null && queue.getName().equals(name)) {
                        name = queue.getDescription();
                        return name;
                    }
                }
            }
        }
        return name;
    }
    /**
     * Runs when the tab becomes visible: resets the paging counters, clears the stored records and
     * requests history from the start.
     */
    public void onSelected(){
        AppLog.debug("CallHistoryFragment","I'm Visible! Detected CallHistory selected.");
        timesUpdated = 0;
        lastSize = 0;
        CallRecord.clearAll();
        CallRecord.getInstance().loadHistory("0");
    }
    public String getVoicemailLabel(){return getString(R.string.voicemail);}
    /**
     * Exceptions thrown while refreshing are printed and swallowed, so a call before the list is
     * ready does not crash.
     */
    public void refreshListView(){
        try {
            if(listView != null) {
                listView.refreshList();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        View v = (View) listView.getChildAt(0);
        // Records how far the first visible row is scrolled past the list's top padding, or 0 when
        // the list has no children.
        topOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        if(listView != null) {
            // The footer is hidden after the next layout pass so a paused list does not keep
            // showing a loading indicator.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.hideLoadingFooter();
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the history tab, reloads from the first page, clears missed call
        // notifications and then recounts the badge.
        refreshActivityUi();
        instance = this;
        onSelected();
        cancelMissedNotifications();
        needsReload = false;
        // This runs after cancelMissedNotifications has cleared the stored map, so the badge is
        // set here only if the map is still present.
        updateMissedCount(getContext());
    }
    /**
     * Sums the entry counts of every list in the stored notification map to get the missed call
     * badge: a map with lists of two and one entries gives 3. The badge on tab 2 is set only when
     * the total is above zero, so a zero total leaves any existing badge as it is.
     */
    public static void updateMissedCount(Context context){
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            String json = SecurePrefs.getStringSafe(prefs, "missed_call_notifications", null);
            int missed = 0;
            if (json != null) {
                AppLog.debug("Serialized notification map", json);
                Map<String, ArrayList<Integer>> bundle = ConfigLoader.deserializeMap(json);
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        if (bundle.get(key) != null)
                            missed += bundle.get(key).size();
                    }
                }
                if(missed > 0) {
                    try {
                        MainTabFragment.setTabBadge(2, missed);
                    } catch (Exception e) {
                        AppLog.error("CallHistoryFragment", e.getMessage());
                    }
                }
            }
        }
    }
    @Override
    public void onResult(CallRecord record){
        if(record != null) {
            String number = record.number;
            AppLog.debug("CallHistoryFragment", "Number dialed: " + number);
            ((LinphoneActivity) getActivity()).callNumber(number, number);
        }
    }
    /**
     * Same reset as onSelected, called by the swipe refresh listeners: counters back to zero,
     * stored records cleared, and a load from the first page requested.
     */
    public void resetCallHistory(){
        AppLog.debug("CallHistoryFragment","resetCallHistory");
        timesUpdated = 0;
        lastSize = 0;
        CallRecord.clearAll();
        CallRecord.getInstance().loadHistory("0");
    }
    /**
     * Opens the detail screen through the activity singleton only when it exists; otherwise the
     * request is dropped.
     */
    public void showCallDetail(Bundle args, Contact contact){
        if(LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().showCallHistoryDetails(args, contact);
        }
    }
    /**
     * Re-binds the visible rows of the selected tab, looking up the contact again for records in
     * the current domain; a tab index outside 0 to 3 gives a count of 0, so nothing is re-bound.
     */
    public void updateCallDetails(boolean removeRecent){
        int numberOfCallRecords = 0;
        switch (selectedTab){
            case 0:
                if(allAdapter != null)
                    numberOfCallRecords = allAdapter.getItemCount();
                break;
            case 1:
                if(missedAdapter != null)
                    numberOfCallRecords = missedAdapter.getItemCount();
                break;
            case 2:
                if(incomingAdapter != null)
                    numberOfCallRecords = incomingAdapter.getItemCount();
                break;
            case 3:
                if(outgoingAdapter != null)
                    numberOfCallRecords = outgoingAdapter.getItemCount();
                break;
        }

        for (int i = 0; i < numberOfCallRecords; i++) {
            try {
                // Rows that are off screen have no view holder and come back null, so only bound
                // rows are updated.
                CallHistoryAdapter.CallViewHolder viewHolder = (CallHistoryAdapter.CallViewHolder) listView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null && viewHolder.binding != null) {
                    CallRecord call = viewHolder.binding.getCall();
                    if (getContext() != null && call.isCurrentDomain(getContext())) {
                        call.contact = ContactUtility.findContact(call.number);
                    }
                    viewHolder.bind(call);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Ends a refresh or page load: refreshes the list, stops both refresh spinners, clears
     * pendingRefresh so the observer updates the UI again, and hides the loading footer.
     */
    public void onRefreshDone(){
        if(listView != null)
            listView.refreshList();
        int currentSize = 0;
        if(allAdapter != null)
            currentSize = allAdapter.getItemCount();
        // lastSize was taken in loadMore before the load started, so equal sizes mean the refresh
        // brought no new rows.
        if(lastSize == currentSize && currentSize != 0 && listView != null){
            // When a load added nothing and the list sits at its first position, the list is
            // nudged with smoothScrollBy(-120, 0).
            if(firstVisiblePosition == 0){
                listView.smoothScrollBy(-120, 0);
            }
        }
        pendingRefresh = false;
        if(dataRefreshLayout != null) dataRefreshLayout.setRefreshing(false);
        AppLog.info("CallHistoryFragment","Times updated: " + timesUpdated + " currentSize: "+currentSize);
        // The counter is reset only after it has been logged for this refresh.
        timesUpdated = 0;
        pendingRefresh = false;
        if(emptyRefreshLayout != null) emptyRefreshLayout.setRefreshing(false);
        if(currentSize == 0 && firstVisiblePosition == 0) {
            try {
                listView.smoothScrollBy(-120, 0);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if(listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.hideLoadingFooter();
                }
            });
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshActivityUi();
            instance = this;
            onSelected();
            cancelMissedNotifications();
            needsReload = false;
        }
    }
    @Override
    public void loadMore(){
        AppLog.debug("CallHistoryFragment", "loadData called, timesUpdated: " + timesUpdated);
        int currentSize = 0;
        if(allAdapter != null) {
            currentSize = allAdapter.getItemCount();
        }
        lastSize = currentSize;
        if(needsLoad && CallRecord.isWithinHistoryLimit()){
            if(listView != null) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.showLoadingFooter();
                    }
                });
            }
            // Cleared before the request so further scroll callbacks are ignored until the
            // observer receives the result and sets it again.
            needsLoad = false;
            CallRecord.getInstance().loadHistory("0");
        }
    }
}
