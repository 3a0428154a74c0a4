/*
 * Lists the user's call queues from an activity-scoped QueuesViewModel and switches between
 * loading, empty and data views. onCreate registers the LiveData observer and builds the adapter,
 * onCreateView binds the views and wires the list, and onResume asks for a load through onRefresh
 * and then applies the list already held. Each emission replaces the stored list and runs
 * updateState. updateState either submits the list to the adapter or picks the loading or empty
 * view. That choice uses a static load state that every instance of this class shares and that
 * onDestroy resets.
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

import org.linphone.LinphoneActivity;

import app.calls.UserSession;
import app.callqueue.CallQueue;
import app.queue.QueueListAdapter;
import app.common.Refreshable;
import app.viewmodels.QueuesViewModel;

public class MyQueuesFragment extends Fragment implements LazyListView.ItemClickListener, SwipeRefreshLayout.OnRefreshListener, Refreshable {

    /**
     * Starts empty so updateState can run before the first emission; the observer then stores the
     * emitted list itself in its place.
     */
    private ArrayList<CallQueue> queues = new ArrayList<>();
    private QueueListAdapter adapter;
    private LazyListView queueList;
    private RelativeLayout emptyView;
    private RelativeLayout dataView;
    private RelativeLayout loadingView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so one value is shared by every instance of this class. It moves from START to
     * LOADING on the first empty update and to DATA on each later one, and goes back to START only
     * in onDestroy.
     */
    private static MainTabFragment.LoadState loadState = MainTabFragment.LoadState.START;
    private QueuesViewModel queuesViewModel;

    public MyQueuesFragment() {
        // Required empty public constructor
    }

    /**
     * Needs bindViews to have set queueList and refreshLayout, and onCreate to have built the
     * adapter, since neither is null-checked here.
     */
    private void setupList() {
        queueList.setLayoutManager(new LinearLayoutManager(getContext()));
        queueList.setHasFixedSize(true);
        queueList.setListener(this);
        queueList.setItemViewCacheSize(calculateCacheSize());
        int CONTACT_LIST = 2;
        queueList.setFragmentType(CONTACT_LIST);
        queueList.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Sizes the item view cache from total device memory: bytes divided by 1024 cubed give
     * gigabytes. The cast applies to the gigabytes before the multiplication, so 3.7 GB becomes 3
     * and gives 30 cached views, and under 1 GB gives 0.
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
            // Any failure, such as a null activity while detached, falls back to 40.
            e.printStackTrace();
            cache_size = 40;
        }
        return cache_size;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the adapter is built, because observeQueues is what assigns
        // queuesViewModel.
        observeQueues();
        adapter = new QueueListAdapter(this, queuesViewModel, UserSession.isGranularLogin(getContext()));
        Log.d("UpcomingVideoMeetingsFragment", "MyQueuesFragment onCreate: triggering contact lookup");
        // Ask the host activity to look up contacts
        if (getActivity() != null) {
            ((LinphoneActivity) getActivity()).loadContacts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_queues, container, false);
        bindViews(view);
        setupList();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared load state so the next instance shows the loading view on its first
        // empty update.
        loadState = MainTabFragment.LoadState.START;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load request goes out first; updateState then shows what is already held, which on a
        // first visit with no queues is the loading view.
        onRefresh();
        updateState();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void bindViews(View view) {
        queueList = view.findViewById(R.id.my_queues_list);
        emptyView = view.findViewById(R.id.empty_view);
        dataView = view.findViewById(R.id.data_view);
        loadingView = view.findViewById(R.id.loading_view);
        refreshLayout = view.findViewById(R.id.my_queues_list_parent);
    }

    @Override
    public void onRefresh() {
        queuesViewModel.loadQueues(true, requireContext());
    }

    @Override
    public void loadMore() {
        if (queueList != null) {
            // Shown before asking, so that the answer (which may come at once) hides it.
            refreshList();
        }
        queuesViewModel.loadQueues(false, requireContext());
    }

    private void refreshList() {
        queueList.showLoadingMore();
    }

    private void observeQueues() {
        queuesViewModel = new ViewModelProvider(requireActivity()).get(QueuesViewModel.class);
        queuesViewModel.getQueues().observe(this, new Observer<List<CallQueue>>() {
            @Override
            public void onChanged(List<CallQueue> callQueues) {
                // A null emission keeps the previous list but still runs updateState.
                if (callQueues != null) {
                    Log.d("UpcomingVideoMeetingsFragment", "onChanged: All my queues retrieved: " + callQueues.size());
                    queues = (ArrayList)callQueues;
                }
                updateState();
            }
        });
    }

    /**
     * Each of the three show methods makes exactly one of the empty, data and loading views
     * visible, stops the pull-to-refresh spinner, and hides and resets the list's load-more
     * footer. Every view is null-checked before use.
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
        if (queueList != null) {
            queueList.hideLoadingMore();
            queueList.resetLoadingMore();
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
        if (queueList != null) {
            queueList.hideLoadingMore();
            queueList.resetLoadingMore();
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
        if (queueList != null) {
            queueList.hideLoadingMore();
            queueList.resetLoadingMore();
        }
    }

    /**
     * Example: on the first resume with no queues the state is START, so the loading view shows
     * and the state becomes LOADING. An empty emission then shows the empty view and sets DATA. A
     * later emission of three queues shows the data view and leaves the state at DATA.
     */
    private void updateState() {
        if (queues.size() > 0) {
            // Showing data never changes loadState, so if the list later empties, the empty view
            // shows straight away.
            showDataState();
            if (adapter != null) {
                adapter.submitList(queues);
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
