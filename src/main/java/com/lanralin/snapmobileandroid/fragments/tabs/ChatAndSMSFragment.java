package com.lanralin.snapmobileandroid.fragments.tabs;

import app.tabs.MainTabFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yokonetworks.yokomobile.R;

import app.callhistory.NewChatFragment;
import app.adapters.ConversationAdapter;
import app.call.Conversation;
import app.calls.UserSession;
import app.util.AppLog;
import app.viewmodels.ConversationViewModel;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;

/**
 * Tab listing chat and SMS conversations. The data lives in the static Conversation.conversations
 * list. This fragment copies it into the activity-scoped ConversationViewModel, whose observer
 * refills the adapter and moves the load state to DATA.
 */
public class ChatAndSMSFragment extends Fragment {
    /**
     * Set in onCreateView, onResume and on becoming visible, and cleared in onPause, so
     * getInstance returns null while the tab is paused.
     */
    private static ChatAndSMSFragment instance;
    /**
     * Static, so the load state outlives a single fragment instance. onCreate starts a fetch only
     * while this is START, and resetState and clearConversations put it back to START.
     */
    private static MainTabFragment.LoadState currentState = MainTabFragment.LoadState.START;
    // Object for synchronizing state
    private final Object stateLock = new Object();
    private OnConversationInteractionListener listener;
    private ConversationAdapter adapter;
    private SwipeRefreshLayout dataRefreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private RecyclerView recyclerView;
    private View loadingView;
    private boolean refreshing = false;
    private ConversationViewModel viewModel;
    /**
     * Session key of a conversation to open once conversations arrive. It is cleared only after a
     * listener receives the match, so with no listener attached it stays pending for the next
     * update.
     */
    public static String pendingConversationId = null;

    public static ChatAndSMSFragment getInstance() {
        return instance;
    }

    // Clears the cached conversations and fetches them again.
    private void refreshMessages() {
        // Skipped while detached. Clearing first leaves the static list empty until the fetch
        // delivers, so callers push a copy to the view model beforehand to keep the screen filled.
        if (getActivity() != null && getContext() != null) {
            AppLog.debug("ChatAndSMSFragment", "refreshMessages");
            Conversation.conversations.clear();
            Conversation.fetchConversations(getContext());
        }
    }

    /**
     * Shows exactly one of the data list, the empty view or the loading view for currentState. It
     * does nothing before onCreateView has looked up the views.
     */
    private void refreshStateUI() {
        AppLog.debug("ChatAndSMSFragment", "refreshStateUI " + currentState);
        if (this.recyclerView != null && this.emptyRefreshLayout != null && this.loadingView != null) {
            switch (currentState) {
                case DATA:
                    // An empty result shows the empty layout, which still accepts pull-to-refresh
                    // through its own listener.
                    if (Conversation.conversations.size() > 0) {
                        AppLog.debug("ChatAndSMSFragment", "Data State, has items.");
                        this.dataRefreshLayout.setVisibility(View.VISIBLE);
                        this.recyclerView.setVisibility(View.VISIBLE);
                        this.emptyRefreshLayout.setVisibility(View.GONE);
                    } else {
                        AppLog.debug("ChatAndSMSFragment", "Data State, no items.");
                        this.dataRefreshLayout.setVisibility(View.GONE);
                        this.recyclerView.setVisibility(View.GONE);
                        this.emptyRefreshLayout.setVisibility(View.VISIBLE);
                    }
                    this.loadingView.setVisibility(View.GONE);
                    break;
                case START:
                case LOADING:
                    AppLog.debug("ChatAndSMSFragment", "Loading State");
                    this.dataRefreshLayout.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.GONE);
                    this.emptyRefreshLayout.setVisibility(View.GONE);
                    // A swipe refresh leaves the full loading view hidden. refreshing is reset in
                    // onConversationsUpdated.
                    if (!refreshing) {
                        this.loadingView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void resetState() {
        try {
            currentState = MainTabFragment.LoadState.START;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResumeActions() {
        if (MainTabFragment.getInstance() != null) {
            MainTabFragment.getInstance().showChatTab();
        }

        updateLinphoneUi();
    }

    private void updateLinphoneUi() {
        try {
            ((LinphoneActivity) requireActivity()).getSupportActionBar().setTitle(UserSession.getChatTitleRes());
            ((LinphoneActivity) requireActivity()).getSupportActionBar().show();

            ((LinphoneActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

            ((LinphoneActivity) requireActivity()).updateToolbar();

            ((LinphoneActivity) requireActivity()).updateTabBar();

            ((LinphoneActivity) requireActivity()).invalidateToolbarMenu();
        } catch (Exception e) {
            AppLog.debug("ChatAndSMSFragment", "onResume Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Shows the number of unread conversations on the chat tab.
    private void updateBadge() {
        try {
            ArrayList<Conversation> conversations = Conversation.conversations;
            // The badge is left as it was when the list is empty or chat is disabled, so a
            // previous count stays shown.
            if (!conversations.isEmpty() && UserSession.isChatEnabled(getContext())) {
                int unreadCount = 0;
                for (Conversation conversation : conversations) {
                    if (conversation != null && conversation.getStatus() != null) {
                        // Only a status of exactly "unread" counts. Null entries and null statuses
                        // are skipped.
                        if (conversation.getStatus().equals("unread")) {
                            unreadCount++;
                        }
                    }
                }
                MainTabFragment.setTabBadge(1, unreadCount);
            }
        } catch (Exception e) {
            AppLog.error("ChatAndSMSFragment", "Cannot update badge number");
            e.printStackTrace();
        }
    }

    private void setState(MainTabFragment.LoadState newState) {
        AppLog.debug("ChatAndSMSFragment", "UpdateState: currentState: " + currentState + " newState: " + newState);
        currentState = newState;
        refreshStateUI();
    }

    /**
     * Runs when a fetch completes. A copy is handed to the view model, so a later clear() of the
     * static list does not change what the observer already received.
     */
    public void onConversationsUpdated() {
        AppLog.debug("ChatAndSMSFragment", "onUpdate");
        ArrayList<Conversation> conversations = Conversation.conversations;
        AppLog.debug("ChatAndSMSFragment", "6 UCSize: " + conversations.size());
        if (viewModel != null) {
            viewModel.setConversations(new ArrayList<>(conversations));
        }
        refreshing = false;
        if (dataRefreshLayout != null) {
            dataRefreshLayout.setRefreshing(false);
        }
        if (emptyRefreshLayout != null) {
            emptyRefreshLayout.setRefreshing(false);
        }

        AppLog.debug("ChatAndSMSFragment", "Retrieved " + conversations.size() + " conversations");
        AppLog.debug("ChatAndSMSFragment", "7 UCSize: " + conversations.size());
        if (pendingConversationId != null && !pendingConversationId.equals("")) {
            try {
                synchronized (conversations) {
                    for (Conversation conversation : conversations) {
                        // After the first match pendingConversationId becomes null, so later
                        // entries in the loop never match.
                        if (conversation.getSessionKey().equals(ChatAndSMSFragment.pendingConversationId)) {
                            if (listener != null) {
                                listener.onConversationSelected(conversation);
                                pendingConversationId = null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateBadge();
    }

    /**
     * Returning to START makes the next onCreate fetch again.
     */
    public void clearConversations() {
        Conversation.conversations.clear();
        viewModel.setConversations(new ArrayList<>());
        currentState = MainTabFragment.LoadState.START;
    }

    public void updateAdapterList() {
        if (viewModel != null) {
            viewModel.setConversations(new ArrayList<>(Conversation.conversations));
        }
    }

    /**
     * The host activity must implement OnConversationInteractionListener. Any other host fails
     * here at attach time.
     */
    @Override
    public void onAttach(Context context) {
        AppLog.debug("ChatAndSMSFragment", "onAttach");
        super.onAttach(context);
        if (context instanceof OnConversationInteractionListener) {
            listener = (OnConversationInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("ChatAndSMSFragment", "onCreate");
        // Only a creation while the state is START triggers the fetch and the switch to LOADING.
        if (currentState == MainTabFragment.LoadState.START) {
            AppLog.verbose("ChatAndSMSFragment", "Executing GetCallHistoryTask from onCreate");
            refreshMessages();
            setState(MainTabFragment.LoadState.LOADING);
        }
        AppLog.debug("ChatAndSMSFragment", "5 UCSize: " + Conversation.conversations.size());
        viewModel = new ViewModelProvider(requireActivity()).get(ConversationViewModel.class);
        // The activity is the lifecycle owner, so this observer stays registered until the
        // activity is destroyed, not this fragment.
        viewModel.getConversations().observe(requireActivity(), new Observer<ArrayList<Conversation>>() {
            @Override
            public void onChanged(ArrayList<Conversation> conversations) {
                AppLog.debug("ChatAndSMSFragment", "Observer onChanged");
                if (adapter != null) {
                    adapter.clear();
                    for (Conversation conversation : conversations) {
                        adapter.add(conversation);
                    }
                    // While Conversation reports a refresh still running, the state stays as it
                    // was instead of moving to DATA.
                    if (!Conversation.isRefreshing()) {
                        setState(MainTabFragment.LoadState.DATA);
                        refreshStateUI();
                    }
                }

                updateBadge();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("ChatAndSMSFragment", "onCreateView");
        ArrayList<Conversation> conversations = Conversation.conversations;
        AppLog.debug("ChatAndSMSFragment", "8 UCSize: " + conversations.size());
        View view = inflater.inflate(R.layout.fragment_chatandsms, container, false);
        FloatingActionButton button = view.findViewById(R.id.fab_chat);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launch New text chat fragment
                NewChatFragment.newInstance().show(getActivity().getSupportFragmentManager(), ChatAndSMSFragment.class.getSimpleName());
            }
        });
        dataRefreshLayout = view.findViewById(R.id.chat_and_sms_data_parent_view);
        emptyRefreshLayout = view.findViewById(R.id.empty_parent_view);
        recyclerView = view.findViewById(R.id.chat_and_sms_data_view);
        loadingView = view.findViewById(R.id.chat_and_sms_loading_view);
        // onViewCreated runs after this and always installs a fresh adapter on recyclerView.
        if (view instanceof RecyclerView) {
            adapter = new ConversationAdapter(new ArrayList<Conversation>(), listener, getContext());
            ((RecyclerView) view).setAdapter(adapter);
        }

        dataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks a user-driven refresh so refreshStateUI keeps the full loading view
                // hidden.
                refreshing = true;
                refreshMessages();
            }
        });

        emptyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                refreshMessages();
            }
        });

        instance = this;
        // Fetches on every view creation, in addition to the fetch started from onCreate.
        refreshMessages();
        AppLog.debug("ChatAndSMSFragment", "9 UCSize: " + conversations.size());
        return view;
    }

    @Override
    public void onDetach() {
        AppLog.debug("ChatAndSMSFragment", "onDetach");
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        AppLog.debug("ChatAndSMSFragment", "onPause");
        super.onPause();
        synchronized (stateLock) {

        }
        AppLog.debug("ChatAndSMSFragment", "4 UCSize: " + Conversation.conversations.size());
        // Cleared so code using getInstance skips a paused tab.
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("ChatAndSMSFragment", "onResume");
        if (viewModel != null) {
            // The copy pushed first keeps the list on screen while refreshMessages clears the
            // static list and refetches.
            viewModel.setConversations(new ArrayList<>(Conversation.conversations));
        }
        refreshMessages();
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        instance = this;
        onResumeActions();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.debug("ChatAndSMSFragment", "onViewCreated");
        recyclerView = view.findViewById(R.id.chat_and_sms_data_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ConversationAdapter(new ArrayList<Conversation>(), listener, getContext());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible repeats the onResume steps and also hides the activity's back button.
        if (isVisibleToUser) {
            AppLog.debug("ChatAndSMSFragment", "onResume");
            ((LinphoneActivity) requireActivity()).setBackButtonVisible(false);
            if (viewModel != null) {
                viewModel.setConversations(new ArrayList<>(Conversation.conversations));
            }
            refreshMessages();
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
            instance = this;
            onResumeActions();
        }
    }

    public interface OnConversationInteractionListener {
        void onConversationSelected(Conversation conversation);
    }
}
