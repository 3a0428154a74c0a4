/*
 * Lists the agents of one call queue, which newInstance passes in as a serializable "queue"
 * argument. The agents come from an activity-scoped QueueAgentsViewModel, which onRefresh and
 * loadMore ask to load by the queue's name. Each emission replaces the stored list and runs
 * updateState. updateState submits a non-empty list to the adapter; with no agents it picks the
 * loading view on the first pass and the empty view after, using a load state that every instance
 * of this class shares.
 */
package app.contactcenter;

import app.tabs.MainTabFragment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.List;

import app.callqueue.CallQueue;
import app.callqueue.QueueAgent;
import app.queue.AgentListAdapter;
import app.viewmodels.QueueAgentsViewModel;

public class QueueAgentsFragment extends Fragment implements LazyListView.ItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the arguments in onCreate. onRefresh and loadMore call getName on it, so the
     * fragment needs a "queue" argument before it resumes.
     */
    private CallQueue queue;
    private ArrayList<QueueAgent> agents = new ArrayList<>();
    private AgentListAdapter adapter;
    private LazyListView agentList;
    private RelativeLayout emptyView;
    private RelativeLayout dataView;
    private RelativeLayout loadingView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it is shared by every QueueAgentsFragment, including ones for different queues;
     * it is reset to START only in onDestroy.
     */
    private static MainTabFragment.LoadState loadState = MainTabFragment.LoadState.START;
    /**
     * The provider is keyed to the activity, so all instances in one activity share this view
     * model and its agent list.
     */
    private QueueAgentsViewModel queueAgentsViewModel;

    public QueueAgentsFragment() {
        // Required empty public constructor
    }

    private void setupList() {
        agentList.setLayoutManager(new LinearLayoutManager(getContext()));
        agentList.setHasFixedSize(true);
        agentList.setListener(this);
        agentList.setItemViewCacheSize(calculateCacheSize());
        int CONTACT_LIST = 2;
        agentList.setFragmentType(CONTACT_LIST);
        agentList.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Total memory in bytes divided by 1024 cubed gives gigabytes, floored to whole gigabytes
     * before the times-ten. So 5.5 GB gives 50 and under 1 GB gives 0; any exception, such as a
     * detached activity, gives 40.
     */
    private int calculateCacheSize() {
        int cache_size;
        try {
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            double memoryInfoTotalMem = memoryInfo.totalMem;
            double pow = Math.pow(1024, 3);
            double avlMemory = memoryInfoTotalMem / pow;
            int cache_multiplier = 10;
            // Whole gigabytes of memory, times the multiplier
            cache_size = (int) avlMemory * cache_multiplier;
        } catch (Exception e) {
            e.printStackTrace();
            cache_size = 40;
        }
        return cache_size;
    }

    private void readArguments() {
        if (getArguments() == null) {
            return;
        }

        this.queue = (CallQueue) getArguments().getSerializable("queue");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readArguments();
        }
        // observeAgents assigns queueAgentsViewModel, which the adapter is built with, so it must
        // run first.
        observeAgents();
        adapter = new AgentListAdapter(queueAgentsViewModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queue_agents, container, false);
        bindViews(view);
        setupList();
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
        super.onResume();
        // The load request goes out first; updateState then shows the list already held, which on
        // a first visit with no agents is the loading view.
        onRefresh();
        updateState();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void bindViews(View view) {
        agentList = view.findViewById(R.id.queue_agents_list);
        emptyView = view.findViewById(R.id.empty_view);
        dataView = view.findViewById(R.id.data_view);
        loadingView = view.findViewById(R.id.loading_view);
        refreshLayout = view.findViewById(R.id.queue_agents_list_parent);
    }

    @Override
    public void onRefresh() {
        queueAgentsViewModel.loadQueueAgents(true, requireContext(), queue.getName());
    }

    @Override
    public void loadMore() {
        if (agentList != null) {
            // Posted to the list's message queue, so showLoadingMore runs after this method
            // returns and after the load request below has been made.
            agentList.post(this::refreshList);
        }
        queueAgentsViewModel.loadQueueAgents(false, requireContext(), queue.getName());
    }

    private void refreshList() {
        agentList.showLoadingMore();
    }

    /**
     * Stores the queue under the key readArguments reads; because arguments are kept, the system
     * can recreate the fragment with the same queue.
     */
    public static QueueAgentsFragment newInstance(CallQueue queue) {
        QueueAgentsFragment fragment = new QueueAgentsFragment();
        Bundle args = new Bundle();
        args.putSerializable("queue", queue);
        fragment.setArguments(args);
        return fragment;
    }

    private void observeAgents() {
        queueAgentsViewModel = new ViewModelProvider(requireActivity()).get(QueueAgentsViewModel.class);
        queueAgentsViewModel.getQueueAgents().observe(this, new Observer<List<QueueAgent>>() {
            @Override
            public void onChanged(List<QueueAgent> queueAgents) {
                // A null emission keeps the previous agents but still updates the view state.
                if (queueAgents != null) {
                    Log.d("UpcomingVideoMeetingsFragment", "onChanged: Call queue agents retrieved: " + queueAgents.size());
                    agents = (ArrayList)queueAgents;
                }
                updateState();
            }
        });
    }

    /**
     * Each of the three show methods makes exactly one of the empty, data and loading views
     * visible, stops the refresh spinner, and hides and resets the load-more footer.
     */
    private void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (dataView != null) {
            dataView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (agentList != null) {
            agentList.hideLoadingMore();
            agentList.resetLoadingMore();
        }
    }

    private void showDataState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (dataView != null) {
            dataView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (agentList != null) {
            agentList.hideLoadingMore();
            agentList.resetLoadingMore();
        }
    }

    private void showLoadingState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (dataView != null) {
            dataView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (agentList != null) {
            agentList.hideLoadingMore();
            agentList.resetLoadingMore();
        }
    }

    /**
     * Example: with no agents and a fresh START state, the loading view shows and the state
     * becomes LOADING. A second empty result shows the empty view and sets DATA. Five agents then
     * show the data view, and the state stays DATA, so a later empty list skips the loading view.
     */
    private void updateState() {
        if (agents.size() > 0) {
            showDataState();
            if (adapter != null) {
                adapter.submitList(agents);
            }
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            // The first empty result shows the loading view, later ones the empty view
        } else if (loadState == MainTabFragment.LoadState.START) {
            showLoadingState();
            loadState = MainTabFragment.LoadState.LOADING;
        } else {
            showEmptyState();
            loadState = MainTabFragment.LoadState.DATA;
        }
    }
}
