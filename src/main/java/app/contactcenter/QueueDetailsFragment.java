/*
 * Shows one call queue's details: a collapsing header with the queue name, extension, the agent's
 * online state and the ring strategy, above three pages (waiting, agents, my stats) that are
 * switched only through tabs. onCreate reads the queue from the arguments and starts loading
 * agents through an activity-scoped view model. onCreateView inflates the layout, fills the header
 * and wires the pager and tabs, and onResume fills the header again. Every step reads the shared
 * queue field, so the "my_queue" argument must be present before the fragment is created. Failures
 * during header setup are only logged.
 */
package app.contactcenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.yokonetworks.yokomobile.R;

import app.util.AppLog;

import org.linphone.LinphoneActivity;

import app.queue.QueueDetailsPagerAdapter;

import app.callqueue.CallQueue;
import app.callqueue.QueueAgent;

import app.viewmodels.QueueAgentsViewModel;

/**
 * Recreated by the framework through the empty constructor, so all input has to arrive in the
 * arguments Bundle as a CallQueue under "my_queue"; the pager adapter receives the same queue.
 */
public class QueueDetailsFragment extends Fragment {

    // Queue shown by this fragment
    private CallQueue queue;
    /**
     * Log tag that AppLog uses when header setup fails.
     */
    private final String tag = "ContactCenterFragment";
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * ViewPager2 keeps this many pages alive on each side of the current one, so with three pages
     * none is destroyed when switching tabs.
     */
    private final int offscreenPageLimit = 3;
    private QueueAgentsViewModel viewModel;

    /**
     * Pixel margin from full collapse: once the app bar is scrolled to within 50 px of its total
     * range, the details block fades out.
     */
    private final float scrollThreshold = -50f;

    public QueueDetailsFragment() {

        // Required empty public constructor

    }

    /**
     * Maps the hunt group option, matched case-sensitively, to a display label; for example
     * "SRing" gives the ring_all string. Any unlisted value, including an empty one, falls to the
     * call_park label, and a null option makes the String switch throw a NullPointerException.
     */
    private String ringTypeLabel() {
        String ringType = "";
        switch (queue.getHuntgroupOption()) {
            case "1stAvail":
                ringType = getString(R.string.round_robin);
                break;
            case "RoundRobin":
                ringType = getString(R.string.tiered_round_robin);
                break;
            case "Linear":
                ringType = getString(R.string.linear_hunt);
                break;
            case "SRing":
                ringType = getString(R.string.ring_all);
                break;
            case "SRingOrdered":
                ringType = getString(R.string.linear_cascade);
                break;
            default:
                ringType = getString(R.string.call_park);
        }
        return ringType;
    }

    /**
     * Leaves queue null when no arguments were supplied; the cast throws ClassCastException if
     * "my_queue" holds some other Serializable type.
     */
    private void readArguments() {
        if (getArguments() == null) {
            return;
        }
        queue = (CallQueue) getArguments().getSerializable("my_queue");
    }

    /**
     * An agent counts as online if its status is "available" or its entry option is "immediate",
     * both compared ignoring case; setupToolbar applies the same rule to the side bar colour, so
     * the two must change together.
     */
    private String agentStatusText() {
        String stat = queue.getAgent().getStat();
        String entry = queue.getAgent().getEntryOption();
        if (stat.equalsIgnoreCase("available") || entry.equalsIgnoreCase("immediate")) {
            return getString(R.string.online);
        } else {
            return getString(R.string.offline);
        }
    }

    /**
     * Add the tabs
     */
    private void setupTabs(TabLayout tabLayout) {

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(requireContext(), R.color.secondary));

        // Tabs are added in pager position order (0 waiting, 1 agents, 2 my stats), which
        // onPageSelected also assumes when it relabels them.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.waiting)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.agents)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.my_stats)));
        // Selecting a tab is the only user path to another page because setupPager disables
        // swiping; viewPager is read when a tab is clicked, and onCreateView assigns it before
        // this runs.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Show Toolbar
     */
    private void setupToolbar() {

        // Anything thrown inside, such as the host not being a LinphoneActivity, requireView
        // finding no view, or a null agent status or entry option, is logged and ends the rest of
        // the header setup without crashing the fragment.
        try {

            // Clear Actionbar tabs
            if (((LinphoneActivity) requireActivity()).getSupportActionBar() != null) {
                ((LinphoneActivity) requireActivity()).getSupportActionBar().removeAllTabs();
            }

            // Refresh the Header
           ((LinphoneActivity) requireActivity()).refreshHeader();

            Toolbar toolbar = requireView().findViewById(R.id.toolbar);
            // Back navigation goes through the activity's own back handling, so it behaves like
            // the system back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Back Click
                    QueueDetailsFragment.this.requireActivity().onBackPressed();

                }
            });

            // Queue Agent Status
            QueueAgent agent = queue.getAgent();
            boolean isOnline = agent.getStat().equalsIgnoreCase("available");

            ImageView sideBar = requireView().findViewById(R.id.status_color);
            // Same rule as agentStatusText: an "immediate" entry option shows the online colour
            // even when the status is not "available"; both colours are opaque ARGB values.
            if (isOnline || agent.getEntryOption().equalsIgnoreCase("immediate")) {
                sideBar.setImageDrawable(new ColorDrawable(0xFF00AA00));
            } else {
                sideBar.setImageDrawable(new ColorDrawable(0xFFAA0000));
            }

            // Queue Information
            TextView textView = requireView().findViewById(R.id.queue_name);
            textView.setText(queue.getDescription());

            // Queue Extension
            TextView extension = requireView().findViewById(R.id.queue_extension);
            extension.setText(String.format("%s \u00b7 ", queue.getName()));

            // Agent Status
            TextView status = requireView().findViewById(R.id.agent_status_message);
            status.setText(String.format("%s \u00b7 ", agentStatusText()));

            // Ringtype Type
            TextView ringtype = requireView().findViewById(R.id.queue_ring_type);
            ringtype.setText(ringTypeLabel());

            // Layout to change opactity
            LinearLayout detailsLayout = requireView().findViewById(R.id.queue_details_layout);

            // Changes the Layout when scrolling
            AppBarLayout appBar = requireView().findViewById(R.id.app_bar_layout);
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    // The offset i runs from 0 when expanded to minus the total scroll range when
                    // collapsed, so alpha falls linearly from 1 to 0; with a range of 200 and i =
                    // -50, alpha = 1 - (5000 / 200.0) / 100 = 0.75.
                    float alpha = 1 - ((Math.abs(i) * 100 / (float)
                            appBarLayout.getTotalScrollRange()) / 100);
                    detailsLayout.setAlpha(alpha);
                    // With a range of 200, i = -160 gives 160 - 200 = -40, which is above -50, so
                    // the block fades out over 500 ms and becomes GONE when the animation ends; i
                    // = -100 gives -100, so it fades back in and becomes VISIBLE. Every offset
                    // change starts a new animation with a new end listener.
                    if (Math.abs(i) - appBarLayout.getTotalScrollRange() > QueueDetailsFragment.this.scrollThreshold) {
                        detailsLayout.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {

                                detailsLayout.setVisibility(View.GONE);

                            }
                        });
                    } else {
                        detailsLayout.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                detailsLayout.setVisibility(View.VISIBLE);

                            }
                        });
                    }
                }

            });
        } catch (Exception e) {
            AppLog.debug(tag, "setupToolbar Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    private void initViewModel() {
        // Scoped to the activity, so the same QueueAgentsViewModel instance is shared with other
        // fragments of that activity and outlives this fragment's recreation.
        viewModel
                = new ViewModelProvider(
                requireActivity()
        ).get(QueueAgentsViewModel.class);

        // Dereferences queue, so readArguments must have set it before this call.
        viewModel.loadQueueAgents(true, requireContext(), queue.getName());
    }
    /**
     * Setups the ViewPager, sideways scrolling is disabled
     * and the tabs follow the selected page
     */
    private void setupPager(ViewPager2 viewPager) {

        viewPager.setOffscreenPageLimit(offscreenPageLimit);
        // The adapter gets the child fragment manager and this fragment's lifecycle, which ties
        // the page fragments to this fragment rather than to the activity.
        viewPager.setAdapter(new QueueDetailsPagerAdapter(getChildFragmentManager(), getLifecycle(), queue));

        // Disable Sideways Scroll
        viewPager.setUserInputEnabled(false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Keep the tab indicator in sync with the pager
                tabLayout.setScrollPosition(position, positionOffset, false);

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {

                // Any position other than 0 or 1 is labelled my stats, matching the third tab; the
                // null check skips positions that have no tab.
                String title = "";
                if (position == 0) {
                    title = getString(R.string.waiting);
                } else if (position == 1) {
                    title = getString(R.string.agents);
                } else {
                    title = getString(R.string.my_stats);
                }

                if (QueueDetailsFragment.this.tabLayout.getTabAt(position) != null) {
                    QueueDetailsFragment.this.tabLayout.getTabAt(position).setText(title);
                }

                super.onPageSelected(position);
            }
        });

        // Disable Restoring of State
        viewPager.setSaveEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initViewModel reads queue.getName(), so the queue must be read first.
        if (getArguments() != null) {
            readArguments();
        }

        initViewModel();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_queue_details, container, false);

        // Setup Toolbar
        setupToolbar();

        // Setup Tabs
        tabLayout = view.findViewById(R.id.tabs);

        // Setup Viewpage and events
        viewPager = view.findViewById(R.id.view_pager);
        // tabLayout is assigned just before this because the page callbacks registered here use
        // it; setupTabs comes after, once viewPager is set for its listener.
        setupPager(viewPager);

        // Setup Tabs Listeners
        setupTabs(tabLayout);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // Refresh Toolbar on Resume
        setupToolbar();

        // By resume time the view exists, so the requireView lookups in setupToolbar can find the
        // header widgets.
        super.onResume();


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // All view setup happens in onCreateView, so this only calls the superclass.
        super.onViewCreated(view, savedInstanceState);

    }
}
