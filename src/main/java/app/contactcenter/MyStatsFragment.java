/*
 * Shows the agent's daily call statistics, but only while the agent is in at least one queue. Two
 * activity-scoped LiveData sources feed it: AgentStatsViewModel delivers the stats, and
 * QueuesViewModel delivers the queue list from which hasQueues is derived. Each emission from
 * either source calls updateState. updateState shows and fills the stats card only when both stats
 * and queues are present; otherwise a static load state picks the loading view on the first pass
 * and the empty view after. Nine info buttons each open a bottom sheet with a title and an
 * explanation.
 */
package app.contactcenter;

import app.tabs.MainTabFragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.yokonetworks.yokomobile.R;

import java.util.List;

import app.callqueue.CallQueue;
import app.callqueue.DailyCallStats;
import app.viewmodels.AgentStatsViewModel;
import app.viewmodels.QueuesViewModel;

public class MyStatsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RelativeLayout emptyView;
    private RelativeLayout loadingView;
    private LinearLayout statsCard;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the latest emission as given, so a null emission clears it and the card is replaced on
     * the next updateState.
     */
    private DailyCallStats agentStats;
    private boolean hasQueues = false; // When the user is NOT logged into any queues, we do NOT show any agent stats...
    /**
     * The last bottom sheet opened, kept so that a new info tap can cancel it first.
     */
    private BottomSheetDialog infoDialog;
    private AgentStatsViewModel statsViewModel;
    /**
     * Static and separate from the same-named field in the other fragments. It is shared by every
     * MyStatsFragment, goes from START to LOADING on the first pass without stats and to DATA on
     * later ones, and returns to START in onDestroy.
     */
    private static MainTabFragment.LoadState loadState = MainTabFragment.LoadState.START;

    public MyStatsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both observers use the fragment as lifecycle owner, so they stay registered until the
        // fragment is destroyed, not just its view.
        observeStats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_stats, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadState = MainTabFragment.LoadState.START;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only the stats are reloaded; hasQueues changes only when the shared QueuesViewModel
        // emits.
        onRefresh();
        // updateState runs before super.onResume; it only touches views bound in onCreateView,
        // which has already run.
        updateState();
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void bindViews(View view) {
        emptyView = view.findViewById(R.id.empty_view);
        statsCard = view.findViewById(R.id.user_agent_daily_stats_card);
        loadingView = view.findViewById(R.id.loading_view);
        refreshLayout = view.findViewById(R.id.my_stats_parent_view);
        // The refresh listener is wired in bindViews, so it is set again each time the view is
        // created.
        refreshLayout.setOnRefreshListener(this);

        // Each info button below opens the same bottom sheet through showInfoDialog, with its own
        // title and explanation string.
        ImageView info_button = view.findViewById(R.id.calls_today_info_button);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.calls_today), getString(R.string.calls_today_info));
            }
        });

        ImageView talk_time_info_button = view.findViewById(R.id.talk_time_info_button);
        talk_time_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.talk_time), getString(R.string.talk_time_info));
            }
        });

        ImageView avg_talk_time_info_button = view.findViewById(R.id.avg_talk_time_info_button);
        avg_talk_time_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.avg_talk_time), getString(R.string.average_talk_time_info));
            }
        });

        ImageView inbound_calls_info_button = view.findViewById(R.id.inbound_calls_info_button);
        inbound_calls_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.inbound_calls_today), getString(R.string.inbound_calls_info));
            }
        });

        ImageView inbound_talk_time_info_button = view.findViewById(R.id.inbound_talk_time_info_button);
        inbound_talk_time_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.inbound_talk_time), getString(R.string.inbound_talk_time_info));
            }
        });

        ImageView inbound_avg_talk_time_info_button = view.findViewById(R.id.inbound_avg_talk_time_info_button);
        inbound_avg_talk_time_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.inbound_avg_talk_time), getString(R.string.inbound_average_talk_time_info));
            }
        });

        ImageView outbound_calls_info_button = view.findViewById(R.id.outbound_calls_info_button);
        outbound_calls_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.outbound_calls_today), getString(R.string.outbound_calls_info));
            }
        });

        ImageView outbound_talk_time_info_button = view.findViewById(R.id.outbound_talk_time_info_button);
        outbound_talk_time_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.outbound_talk_time), getString(R.string.outbound_talk_time_info));
            }
        });

        ImageView outbound_avg_talk_time_info_button = view.findViewById(R.id.outbound_avg_talk_time_info_button);
        outbound_avg_talk_time_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getString(R.string.outbound_avg_talk_time), getString(R.string.outbound_average_talk_time_info));
            }
        });
    }

    private void observeStats() {
        statsViewModel = new ViewModelProvider(requireActivity()).get(AgentStatsViewModel.class);
        statsViewModel.getAgentStats().observe(this, new Observer<DailyCallStats>() {
            @Override
            public void onChanged(DailyCallStats callStats) {
                if (callStats != null) {
                    Log.d("MyStatsFragment", "onChanged: Call agent stats: " + callStats.describe());
                }
                // Stats that arrive while hasQueues is false are kept but not shown. Once queues
                // appear, updateState shows the stats already received.
                agentStats = callStats;
                if (!hasQueues) {
                    Log.d("MyStatsFragment", "onChanged: Not showing the agent stats yet since it's not currently added to any queue");
                }

                updateState();
            }
        });

        // We need to determine whether we observe any queues - if we don't, they shouldn't see the agent stats
        QueuesViewModel queuesViewModel = new ViewModelProvider(requireActivity()).get(QueuesViewModel.class);
        // The provider is keyed to the activity, so this is the same QueuesViewModel instance
        // MyQueuesFragment gets when both sit in one activity.
        queuesViewModel.getQueues().observe(this, new Observer<List<CallQueue>>() {
            @Override
            public void onChanged(List<CallQueue> callQueues) {
                if (callQueues != null) {
                    Log.d("MyStatsFragment", "onChanged: All my queues retrieved: " + callQueues.size());
                    // A non-empty list sets hasQueues. An empty or null one clears it, so stats
                    // already shown give way to the loading or empty view on the next updateState.
                    hasQueues = callQueues.size() > 0;
                } else {
                    hasQueues = false;
                }
                updateState();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Triggers a stats load; the result comes back through the stats observer, which runs
        // updateState.
        if (statsViewModel != null) {
            statsViewModel.loadAgentStats(requireContext());
        }
    }

    private void showInfoDialog(String title, String content) {
        // Cancels a sheet that is still showing, so at most one sheet from this fragment is open
        // at a time.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.cancel();
        }

        // Without an attached activity there is no inflater to build the sheet with, so nothing is
        // shown.
        if (getActivity() == null || getActivity().getLayoutInflater() == null) {
            return;
        }

        // Inflated with a null parent, so the layout is not attached here; setContentView attaches
        // it below.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.call_center_stats_info_dialog_layout, null);
        TextView titleView = dialogView.findViewById(R.id.stats_info_dialog_title);
        titleView.setText(title);

        TextView textView = dialogView.findViewById(R.id.stats_info_dialog_body);
        textView.setText(content);

        infoDialog = new BottomSheetDialog(getActivity());
        // A zero expanded offset and fit-to-contents size the sheet to the inflated content, and
        // disabling dragging stops it from being swiped between states.
        infoDialog.getBehavior().setExpandedOffset(0);
        infoDialog.getBehavior().setFitToContents(true);
        infoDialog.setContentView(dialogView);
        infoDialog.getBehavior().setDraggable(false);
        infoDialog.getBehavior().setState(3);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        infoDialog.show();
    }

    /**
     * Each of the three show methods makes exactly one of the empty view, stats card and loading
     * view visible and stops the refresh spinner, null-checking every view.
     */
    private void showStatsState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (statsCard != null) {
            statsCard.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (statsCard != null) {
            statsCard.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void showLoadingState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (statsCard != null) {
            statsCard.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Example: queues arrive with two entries before any stats, so hasQueues is true but
     * agentStats is null. In START, the loading view shows and the state turns LOADING. When the
     * stats arrive, the card is shown and filled. If the queue list later empties, the state is no
     * longer START, so the empty view shows and the state becomes DATA.
     */
    private void updateState() {
        if (agentStats != null && hasQueues) {
            showStatsState();
            // Filled after the card is made visible; populateStats looks up every field inside
            // statsCard.
            populateStats();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            // Without stats, the first pass shows the loading view, later ones the empty view
        } else if (loadState == MainTabFragment.LoadState.START) {
            showLoadingState();
            loadState = MainTabFragment.LoadState.LOADING;
        } else {
            showEmptyState();
            loadState = MainTabFragment.LoadState.DATA;
        }
    }

    /**
     * Requires statsCard to be bound, since each field is looked up inside it; does nothing when
     * agentStats is null.
     */
    public void populateStats() {
        if (agentStats != null) {
            // Today's stats
            TextView calls_today = statsCard.findViewById(R.id.calls_today);
            // %s formats whatever the getter returns as text, so a count of 12 shows as "12".
            calls_today.setText(String.format("%s", agentStats.getCallsHandled()));

            TextView talk_time = statsCard.findViewById(R.id.talk_time);
            // Durations use the stats object's own formatted strings, so their format is decided
            // there, not here.
            talk_time.setText(agentStats.getFormattedTalkTime());

            TextView avg_talk_time = statsCard.findViewById(R.id.avg_talk_time);
            avg_talk_time.setText(agentStats.getFormattedAvgTalkTime());

            // Inbound stats
            TextView inbound_calls = statsCard.findViewById(R.id.inbound_calls);
            // The inbound and outbound rows repeat the same pattern: a count through %s, then
            // total and average talk time as preformatted strings.
            inbound_calls.setText(String.format("%s", agentStats.getInboundCalls()));

            TextView inbound_talk_time = statsCard.findViewById(R.id.inbound_talk_time);
            inbound_talk_time.setText(agentStats.getFormattedInboundMinutes());

            TextView inbound_avg_talk_time = statsCard.findViewById(R.id.inbound_avg_talk_time);
            inbound_avg_talk_time.setText(agentStats.getFormattedInboundAvgTalkTime());

            // Outbound stats
            TextView outbound_calls = statsCard.findViewById(R.id.outbound_calls);
            outbound_calls.setText(String.format("%s", agentStats.getOutboundAttempts()));

            TextView outbound_talk_time = statsCard.findViewById(R.id.outbound_talk_time);
            outbound_talk_time.setText(agentStats.getFormattedOutboundMinutes());

            TextView outbound_avg_talk_time = statsCard.findViewById(R.id.outbound_avg_talk_time);
            outbound_avg_talk_time.setText(agentStats.getFormattedOutboundAvgTalkTime());
        }
    }
}
