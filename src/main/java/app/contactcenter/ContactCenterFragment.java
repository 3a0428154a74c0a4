/*
 * Drives the contact center screen: a two-tab pager of queue and stats pages, an agent status chip
 * that lives in the host activity's toolbar, and a bottom sheet for picking a status. State flows
 * one way from an activity-scoped CallQueueViewModel: its LiveData observers set the chip's
 * colors, text and visibility. Taps on the sheet, and updates from outside through the public
 * update methods, push changes back into the ViewModel. setupViewModel runs in onCreate, so its
 * observers already exist when onViewCreated stores pendingStatusMessage for the availability
 * observer to use. A counter of ignored node updates keeps outside updates from overwriting a
 * status the user has just changed by hand.
 */
package app.contactcenter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.yokonetworks.yokomobile.R;

import app.queue.QueueTabsAdapter;
import app.callqueue.CallQueue;
import app.core.CoreManager;
import app.util.AppLog;
import org.linphone.LinphoneActivity;
import app.calls.UserSession;
import status.StatusLabels;
import app.viewmodel.CallQueueViewModel;

import java.util.List;

public class ContactCenterFragment extends Fragment {
    private NestedScrollView statusSheetView;
    private BottomSheetDialog statusSheet;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private CallQueueViewModel viewModel;
    /**
     * Mirrors the last value from the availability LiveData. The status-message observer uses it
     * to pick a fallback text, and the sheet uses it to choose which of the go-online and
     * go-offline rows to show.
     */
    private boolean online = false;
    private final String logTag = "CALL_CENTER";
    /**
     * Set while the reported session count is positive, so that a later drop to zero can be
     * recognised as the end of a session.
     */
    private boolean sessionActive = false;

    /**
     * True only between onResume and onPause. The queue observer shows the chip only while this
     * flag is set, so a queue update that arrives in the background hides the chip.
     */
    private boolean resumed = false;
    /**
     * Number of upcoming queue-status node updates to skip. Each manual change adds one through
     * incrementIgnoreNodeUpdateTimes, and each skipped update takes one off. For example, after
     * two increments the next two updates are dropped and the third is applied.
     */
    private int ignoreUpdates = 0;

    /**
     * Message read from UserSession in onViewCreated and waiting for the availability observer,
     * which clears it once used. An empty string means the observer should pick the online or
     * offline label itself.
     */
    private String pendingStatusMessage = null;

    /**
     * Replaced by each fragment in its onCreate, so it always points at the most recently created
     * instance.
     */
    private static ContactCenterFragment instance = null;

    /**
     * The page of the current main screen (set in onCreate); lazily made when there is none.
     */
    public static ContactCenterFragment getInstance() {
        // If no fragment has been created yet, a new one is made and stored here before it is
        // attached.
        if (instance == null) {
            instance = new ContactCenterFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contact_center, container, false);

        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.view_pager);

        // The chip belongs to the host activity's layout, not to this fragment's view. The cast
        // requires the host to be a LinphoneActivity.
        LinearLayout customStatusChip = ((LinphoneActivity) requireActivity()).findViewById(R.id.user_agent_status_chip);

        setupPager(viewPager);
        setupTabs(tabLayout);
        // The sheet, including its custom status rows, is built only here, so changes to the
        // custom status list show up only when the view is created again.
        initStatusSheet();
         
        bindChipClickListener(customStatusChip);

        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Observers are registered once per fragment instance, before any view exists, so they are
        // ready when onViewCreated sets the pending message.
        setupViewModel();
    }


    @Override
    public void onResume() {
        // The toolbar chip is shown or hidden from the queues already loaded. The refresh that
        // follows then brings a new list through the queue observer.
        setupToolbar();
        viewModel.refreshCallQueues(requireContext());
        // The flag is set only after the toolbar setup and the refresh request, and onPause clears
        // it.
        resumed = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Runs once the view exists, so the chip can be updated and the pending message is in
        // place for the availability observer.
        changeChipMessageFromPortalStatus();
         
        super.onViewCreated(view, savedInstanceState);
    }
     

    private void setupPager(ViewPager2 viewPager) {
        // A limit of 2 keeps both pages alive, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new QueueTabsAdapter(getChildFragmentManager(), getLifecycle()));
        // Swiping is turned off, so pages change only through tab selection in setupTabs.
        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the tab indicator along with the page while it scrolls.
                tabLayout.setScrollPosition(position, positionOffset, false);
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the queues page and any other position is the stats page. This
                // must match the order of the tabs added in setupTabs.
                String title = position == 0 ? getString(R.string.my_queues) : getString(R.string.my_stats);
                tabLayout.getTabAt(position).setText(title);
                super.onPageSelected(position);
            }
        });

        // The pager does not save its own state, so its current page is not restored from saved
        // state when the view is recreated.
        viewPager.setSaveEnabled(false);
    }


    private void setupTabs(TabLayout tabLayout) {
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(requireContext(), R.color.secondary));
        // Tabs are added in page order, so a tab's position is the same as the index of its pager
        // page.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.my_queues)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.my_stats)));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Uses the tab position directly as the page index.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupToolbar() {
        // Any failure here, such as a missing action bar or a host of another type, is logged and
        // does not propagate.
        try {
            ((LinphoneActivity) requireActivity()).getSupportActionBar().setTitle(R.string.title_contact_center);
            ((LinphoneActivity) requireActivity()).getSupportActionBar().show();
            ((LinphoneActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((LinphoneActivity) requireActivity()).updateToolbar();

            // A null value, meaning no queues have been loaded yet, hides the chip just as an
            // empty list does.
            if (viewModel.getAssignedQueues().getValue() != null && viewModel.getAssignedQueues().getValue().size() > 0){
                showAgentStatusChip();
            }else{
                hideAgentStatusChip();
            }

        } catch (Exception e) {
            AppLog.debug(logTag, "Setup toolbar Error: "+e.getMessage());
            e.printStackTrace();
        }
    }


    //************** VIEW MODEL METHODS ********************
    private void setupViewModel() {
        // Scoped to the activity, so the ViewModel and its loaded data outlive a recreation of
        // this fragment while the activity lives.
        viewModel = new ViewModelProvider(requireActivity()).get(CallQueueViewModel.class);

        // These three requests start loading. Their results arrive through the observers
        // registered below.
        viewModel.loadAgentStatus(true, requireContext());
        viewModel.refreshCallQueues(requireContext());
        viewModel.fetchDailyStats(requireContext());

        // Observers are tied to the fragment's lifecycle rather than the view's, so they stay
        // registered across view recreation.
        viewModel.getUserAvailability().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isOnline) {
                ContactCenterFragment.this.online = isOnline;
                // When offline, a pending empty message becomes the offline label. A pending known
                // status is applied as it is. An unknown pending status is replaced by the offline
                // label only if the chip currently reads online or single call mode; otherwise the
                // chip text is left alone. The pending message is cleared in every offline case
                // where it is not null.
                if(!ContactCenterFragment.this.online){
                    updateChipColors(false);
                    if (pendingStatusMessage!=null && (pendingStatusMessage.equals(""))){
                        Log.d(logTag, "getUserAvailability onChanged: Changing the status message" +
                                " since it is empty or null");
                        viewModel.updateUserStatusMessage(getString(R.string.offline));
                        pendingStatusMessage = null;
                    }else if(pendingStatusMessage!=null){

                        if(ContactCenterFragment.this.isKnownStatus(pendingStatusMessage)){
                            viewModel.updateUserStatusMessage(pendingStatusMessage);
                        }else if(isOnlineOrSingleCall()){
                            //An unknown status while the chip still reads online is reset to offline.
                            viewModel.updateUserStatusMessage(getString(R.string.offline));
                        }
                        pendingStatusMessage = null;
                    }
                }else{
                    // When online, only an empty pending message is used up, becoming the online
                    // label. A non-empty pending message stays pending until an offline update
                    // arrives.
                    updateChipColors(true);
                    if (pendingStatusMessage!=null && pendingStatusMessage.equals("")){
                        Log.d(logTag, "getUserAvailability onChanged: " +
                                "Changing the status message since it doesn't match the online state.");
                        viewModel.updateUserStatusMessage(getString(R.string.online));
                        pendingStatusMessage = null;
                    }
                }
            }
        });

        viewModel.getUserStatusMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String statusText) {
                Log.d(logTag, "getUserStatusMessage: onChanged: "+statusText);
                // A null message is ignored. The empty string is turned into a token based on the
                // current online flag.
                if(statusText!=null){
                    //An empty status message falls back to the
                    //Online or Offline message for the UI to display.
                    if (statusText.equals("")){
                        statusText = online?"ONLINE":"OFFLINE";
                    }
                    // The three fixed tokens are turned into localized labels, and any other text
                    // is passed through. setChipStatusText still drops any text that isKnownStatus
                    // does not accept.
                    if(statusText.equals("ONLINE")){
                        setChipStatusText(getString(R.string.online));
                    }else if(statusText.equals("OFFLINE")){
                        setChipStatusText(getString(R.string.offline));
                    }else if(statusText.equals("SINGLE-CALL")){
                        setChipStatusText(getString(R.string.single_call_mode));
                    }else{
                        //Set the status chip to the custom status message.
                        setChipStatusText(statusText);
                    }
                }
            }
        });
        viewModel.getCallQueues().observe(this, new Observer<List<CallQueue>>() {
            @Override
            public void onChanged(List<CallQueue> queues) {
                // A null list changes nothing. An empty list, or any update while paused, hides
                // the chip.
                if(queues!=null){

                    if(queues.size()>0 && resumed){
                        showAgentStatusChip();
                    }else{
                        hideAgentStatusChip();
                    }

                }
            }
        });
    }

    private void initStatusSheet(){
        // Inflated with no parent, so the root's layout parameters are not applied. The dialog
        // becomes its container.
        statusSheetView = (NestedScrollView) getLayoutInflater().inflate(R.layout.user_statuses_list, null);

        statusSheet = new BottomSheetDialog(requireContext());
        statusSheet.setContentView(statusSheetView);
        // A fully transparent background lets the sheet's own layout draw its shape.
        statusSheet.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        statusSheet.getWindow().setGravity(Gravity.BOTTOM);

        // The fixed option listeners are bound first, then the custom rows are filled in from the
        // session's status list.
        bindStatusClickListeners();
        addCustomStatuses();
    }

    private void bindChipClickListener(LinearLayout chip){
        // A host layout without the chip simply gets no click handling.
        if (chip == null) {
            return;
        }
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusSheet();
            }
        });
    }


    /**
     * A positive count marks a session as active. The first count of zero or below after that
     * fetches the daily stats once and resets the flag. For example, counts 2, 1, 0, 0 lead to
     * exactly one fetch, on the first 0.
     */
    public void updateStatsFromNsAccountEvent(int sessionCount){
        Log.d("ContactCenterFragment", "updateStatsFromNsNodeUpdate: Session count: "+sessionCount);
        if(sessionCount>0){
            sessionActive = true;
        }else if(sessionActive){
            // the session count dropped to 0 after being active,
            // so the daily stats are fetched again
            Log.d("ContactCenterFragment", "updateStatsFromNsNodeUpdate: Fetching daily stats");
            viewModel.fetchDailyStats(requireContext());
            sessionActive = false;
        }
    }
    public void changeQueueStatusFromNsNodeUpdate(String entryState, String entryOption, String queueName) {
        Log.d(logTag, "changeQueueStatusFromNsNodeUpdate: Entry status: "+entryState
                +" Entry option: "+entryOption+" Queue name: "+queueName+" Ignore times: "+ignoreUpdates);
        // Decision order: an "immediate" option marks the queue available whatever its state. An
        // "available" state marks it available only when the core has no calls. Anything else
        // marks it unavailable. The queue list is then refreshed.
        if(ignoreUpdates==0){
            if(entryOption.equalsIgnoreCase("immediate")){
                viewModel.updateQueueStatus(true, queueName, false);
            }else if(entryState.equalsIgnoreCase("available")){
                //Available only counts while the user is not on a call.
                if(CoreManager.getCore().getCallsNb() == 0){  
                    viewModel.updateQueueStatus(true, queueName, false);
                } else{
                    viewModel.updateQueueStatus(false, queueName, false);
                }
            }else{
                viewModel.updateQueueStatus(false, queueName, false);
            }
            viewModel.refreshCallQueues(requireContext());
        }else{
            // This update is used up against a manual change instead of being applied.
            ignoreUpdates--;
            Log.d(logTag, "changeQueueStatusFromNsNodeUpdate: This node update was ignored, and "
                    +ignoreUpdates+" more updates will be ignored since the status was changed manually from the app.");
        }
    }

    public void changeStatusMessageFromNsNodeUpdate(String message){
        Log.d(logTag, "changeStatusMessageFromNsNodeUpdate: Portal status message: "
                +(message==null?"null":message));

        // Null and the literal text "null", in any case, are both treated as an empty message.
        if (message == null || message.equalsIgnoreCase("null")){
            message = "";
        }

        if (message.equals("")){
            AppLog.debug(logTag, "changeStatusMessageFromNsNodeUpdate: Message is empty and " +
                    "user is online: "+online);
            // An empty message becomes the localized online or offline label, based on the current
            // flag.
            message = online?getString(R.string.online):getString(R.string.offline);
        }

        // Unknown messages are dropped, so the chip keeps its current text.
        if (isKnownStatus(message)){
            //only change it to known statuses
            viewModel.updateUserStatusMessage(message);
            Log.d(logTag, "changeStatusMessageFromNsNodeUpdate: User message set to "+message);
        }else{
            Log.d(logTag, "changeStatusMessageFromNsNodeUpdate: User message is not changing");
        }
    }

    /**
     * Each call makes exactly one later queue-status node update be skipped.
     */
    public void incrementIgnoreNodeUpdateTimes(){
        ignoreUpdates++;
        Log.d(logTag, "incrementIgnoreNodeUpdateTimes: Incremented to "+ignoreUpdates);
    }

    //************** STATUS SHEET METHODS ********************
    private void showStatusSheet(){
        // Visibility is refreshed before showing, since the online flag may have changed after the
        // sheet was built.
        refreshSheetVisibility();
        if (statusSheet!=null){
            statusSheet.getWindow().setGravity(Gravity.BOTTOM);
            statusSheet.show();
        }
    }
    private void dismissStatusSheet(){
        if (statusSheet!=null){
            statusSheet.dismiss();
        }
    }

    private void refreshSheetVisibility(){
        LinearLayout go_offline_status = (LinearLayout) statusSheetView.findViewById(R.id.go_offline_status);
        LinearLayout go_online_status = (LinearLayout) statusSheetView.findViewById(R.id.go_online_status);
        // Exactly one of the two rows is visible, and it offers the opposite of the current state.
        if (!online){
            go_online_status.setVisibility(View.VISIBLE);
            go_offline_status.setVisibility(View.GONE);
        }else{
            go_online_status.setVisibility(View.GONE);
            go_offline_status.setVisibility(View.VISIBLE);
        }
    }
    private void addCustomStatuses() {
            // Reloads the session's statuses first. This is skipped when the fragment has no
            // context.
            syncPortalStatus();
        List<String> statuses = UserSession.getCallQueueStatuses();

        for (int i = 0; i < statuses.size(); i++) {
            String status = statuses.get(i);
            if (status == null)
                continue;
            // Entry i goes into row i + 1. Only rows 1 to 8 exist, so entries past the eighth
            // reach the default branch and are ignored. A null entry skips its row, leaving it as
            // the layout defines it.
            bindCustomStatus(status, 1 + i);
        }
    }

    private void bindCustomStatus(String message, int createNewItem) {

        LinearLayout statusLayout;
        TextView statusText;

        // createNewItem is the row slot number. Any value outside 1 to 8 returns without touching
        // a row.
        switch (createNewItem) {
            case 1:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_1);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_1_text);
                break;
            case 2:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_2);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_2_text);
                break;
            case 3:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_3);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_3_text);
                break;
            case 4:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_4);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_4_text);
                break;
            case 5:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_5);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_5_text);
                break;
            case 6:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_6);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_6_text);
                break;
            case 7:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_7);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_7_text);
                break;
            case 8:
                statusLayout = (LinearLayout) statusSheetView.findViewById(R.id.custom_status_8);
                statusText = (TextView) statusLayout.findViewById(R.id.custom_status_8_text);
                break;

            default:
                return;
        }

        showCustomStatus(message, statusLayout, statusText);
    }

    private void showCustomStatus(String message, LinearLayout statusLayout, TextView statusText) {
        Log.d("ContactCenterFragment", "showCustomStatus: " + message);

        statusText.setText(message);
        statusLayout.setVisibility(View.VISIBLE);
        // The lambda captures this row's text, so a tap sends exactly that message as the custom
        // status.
        statusLayout.setOnClickListener(v -> onCustomStatusClicked(message, v));
    }

    private void bindStatusClickListeners() {
        LinearLayout offline = (LinearLayout) statusSheetView.findViewById(R.id.go_offline_status);
        LinearLayout online = (LinearLayout) statusSheetView.findViewById(R.id.go_online_status);
        LinearLayout singlecall = (LinearLayout) statusSheetView.findViewById(R.id.single_call_mode_status);
        LinearLayout endshift = (LinearLayout) statusSheetView.findViewById(R.id.end_shift_status);
        LinearLayout lunch = (LinearLayout) statusSheetView.findViewById(R.id.lunch_status);
        LinearLayout onbreak = (LinearLayout) statusSheetView.findViewById(R.id.on_break_status);
        LinearLayout meeting = (LinearLayout) statusSheetView.findViewById(R.id.meeting_status);
        LinearLayout web = (LinearLayout) statusSheetView.findViewById(R.id.web_status);
        LinearLayout other = (LinearLayout) statusSheetView.findViewById(R.id.other_status);

        // Sets the same initial state as refreshSheetVisibility, which showStatusSheet applies
        // again before each show.
        if (!this.online) {
            //user is offline
            online.setVisibility(View.VISIBLE);
            offline.setVisibility(View.GONE);
        } else {
            online.setVisibility(View.GONE);
            offline.setVisibility(View.VISIBLE);
        }

        offline.setOnClickListener(v -> onGoOfflineClicked(v));
        online.setOnClickListener(v -> onGoOnlineClicked(v));
        singlecall.setOnClickListener(v -> onSingleCallClicked(v));
        endshift.setOnClickListener(v -> onEndShiftClicked(v));
        lunch.setOnClickListener(v -> onLunchClicked(v));
        onbreak.setOnClickListener(v -> onBreakClicked(v));
        meeting.setOnClickListener(v -> onMeetingClicked(v));
        web.setOnClickListener(v -> onWebClicked(v));
        other.setOnClickListener(v -> onOtherClicked(v));
    }

    //************** OPTION CLICK LISTENERS ********************
     private void onGoOfflineClicked(View view) {
        // Each option handler ignores the clicked view and hands off to the matching status setter
        // below.
        setOfflineStatus();
    }

    private void onGoOnlineClicked(View view) {
        setOnlineStatus();
    }
    private void onSingleCallClicked(View view) {
        setSingleCallStatus();
    }
    private void onEndShiftClicked(View view) {
        setEndShiftStatus();
    }

    private void onLunchClicked(View view) {
        setLunchStatus();
    }

    private void onBreakClicked(View view) {
        setOnBreakStatus();
    }

    private void onMeetingClicked(View view) {
        setMeetingStatus();
    }
    private void onWebClicked(View view) {
        setWebStatus();
    }

    private void onOtherClicked(View view) {
        setOtherStatus();
    }
    private void onCustomStatusClicked(String message, View view) {
        setCustomStatus(message);
    }

    /**
     * Each setter colors the chip right away, before the ViewModel reports back. It then passes a
     * status code and message and closes the sheet. Only the online and single-call setters color
     * the chip as online. Online, offline, single call and end shift pass an empty message, the
     * fixed away options pass null, and the custom option passes its text.
     */
    private void setOnlineStatus() {
        updateChipColors(true);
        viewModel.setUserStatus(0, requireContext(), "");

        dismissStatusSheet();
    }
    private void setOfflineStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(1, requireContext(), "");

        dismissStatusSheet();
    }

    private void setSingleCallStatus() {
        updateChipColors(true);
        viewModel.setUserStatus(7, requireContext(), "");

        dismissStatusSheet();
    }
    private void setEndShiftStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(9, requireContext(), "");

        dismissStatusSheet();
    }

    private void setLunchStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(2, requireContext(), null);

        dismissStatusSheet();
    }

    private void setOnBreakStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(3, requireContext(), null);

        dismissStatusSheet();
    }
    private void setMeetingStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(6, requireContext(), null);

        dismissStatusSheet();
    }
    private void setWebStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(4, requireContext(), null);

        dismissStatusSheet();
    }
    private void setOtherStatus() {
        updateChipColors(false);
        viewModel.setUserStatus(5, requireContext(), null);

        dismissStatusSheet();
    }

    private void setCustomStatus(String message) {
        updateChipColors(false);
        viewModel.setUserStatus(8, requireContext(), message);

        dismissStatusSheet();
    }

    /**
     * Only known statuses reach the chip. The text is also saved in UserSession, and
     * changeChipMessageFromPortalStatus reads it back when the view is next created.
     */
    private void setChipStatusText(String message){
        if (isKnownStatus(message)){
            LinearLayout chip = ((LinphoneActivity) requireActivity()).findViewById(R.id.user_agent_status_chip);
            if (chip != null){
                TextView statusText = (TextView) chip.findViewById(R.id.status_text);
                statusText.setText(StatusLabels.toDisplayText(message));
                // Padding values are in pixels, not dp.
                statusText.setPadding(8, 2, 8, 2);
                UserSession.setMessage(message);
            }
        }
    }

    /**
     * The parameter hides the field, so this changes only the chip's look and never the stored
     * online flag.
     */
    private void updateChipColors(boolean online){
        // Does nothing when detached, and skips any chip view that is missing.
        if (getActivity() == null){
            return;
        }
        ColorDrawable bgIcon = online?new ColorDrawable(0xFF19AD1D):new ColorDrawable(0xFFEF6A6E);
        Drawable agentIcon = online?ContextCompat.getDrawable(getActivity(), R.drawable.ic_ns_contact_center_white):ContextCompat.getDrawable(getActivity(), R.drawable.ic_close);

        LinearLayout chip = getActivity().findViewById(R.id.user_agent_status_chip);
        if(chip!=null){
            ImageView chipIconBackground = (ImageView) chip.findViewById(R.id.chip_icon_background);
            if (chipIconBackground != null){
                chipIconBackground.setImageDrawable(bgIcon);
            }
            ImageView chipAgentIcon = (ImageView) chip.findViewById(R.id.chip_icon);
            if (chipAgentIcon != null){
                chipAgentIcon.setImageDrawable(agentIcon);
            }
        }
    }


    //************** UTILITY METHODS ********************
    private void showAgentStatusChip(){
        // Any failure, including a detached fragment or a host of another type, is only logged.
        try{
            ((LinphoneActivity) requireActivity()).showAgentStatusChip();
        }catch (Exception e){
            AppLog.debug("CALL_CENTER", "showAgentStatusChip: "+e.getMessage());
            e.printStackTrace();
        }
    }

    private void hideAgentStatusChip(){
        try{
            ((LinphoneActivity) requireActivity()).hideAgentStatusChip();
        }catch (Exception e){
            AppLog.debug("CALL_CENTER", "hideAgentStatusChip: "+e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Loading needs a context, so this returns without loading when the fragment is detached.
     */
    private void syncPortalStatus(){
        if(getContext()==null){
            return;
        }
        UserSession.loadCallQueueStatuses(getContext());
    }
    private void changeChipMessageFromPortalStatus(){
        Log.d(logTag, "changeChipMessageFromPortalStatus: "+UserSession.getMessage());
        // Stored even when the status is unknown, so the availability observer can still decide
        // what to show.
        pendingStatusMessage = UserSession.getMessage();
        // Known statuses are applied to the chip right away, without waiting for an availability
        // update.
        if (isKnownStatus(UserSession.getMessage())){
            viewModel.updateUserStatusMessage(UserSession.getMessage());
            Log.d("ContactCenterFragment", "changeChipMessageFromPortalStatus: Changing status to "+UserSession.getMessage());
        }
    }

    /**
     * Matches, ignoring case, against the session's statuses plus the built-in localized labels
     * added to that same returned list. A null argument matches nothing and returns false.
     */
    private boolean isKnownStatus(String statusText){
        List<String> allStatuses = UserSession.getCallQueueStatuses();
        allStatuses.add(getString(R.string.online));
        allStatuses.add(getString(R.string.offline));
        allStatuses.add(getString(R.string.single_call_mode));
        allStatuses.add(getString(R.string.end_shift));
        allStatuses.add(getString(R.string.lunch));
        allStatuses.add(getString(R.string.on_break));
        allStatuses.add(getString(R.string.meeting));
        allStatuses.add(getString(R.string.web));
        allStatuses.add(getString(R.string.other));

        allStatuses.add(getString(R.string.logged_out));


        for (String status : allStatuses) {
            if (status.equalsIgnoreCase(statusText)){
                //The status is known.
                return true;
            }
        }
        allStatuses.clear();
        return false;
    }

    private boolean isOnlineOrSingleCall(){
        // Reads the chip's displayed text and compares it, ignoring case, with the localized
        // online and single-call labels.
        return getChipStatusText().equalsIgnoreCase(getString(R.string.online))
                || getChipStatusText().equalsIgnoreCase(getString(R.string.single_call_mode));
    }

    private String getChipStatusText(){
        // Requires the chip and its text view to be present in the host layout.
        LinearLayout chip = ((LinphoneActivity) requireActivity()).findViewById(R.id.user_agent_status_chip);
        TextView statusText = (TextView) chip.findViewById(R.id.status_text);
        return statusText.getText().toString();
    }
    
}
