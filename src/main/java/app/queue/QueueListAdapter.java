/*
 * RecyclerView adapter listing queues, each row showing description, name, queued call count,
 * available agent count and whether the user is online in it. Rows diff by isSameQueue for
 * identity, and by toString plus the agent's stat and entry option for content. Tapping a row
 * opens QueueDetailsFragment with the queue as an argument. When actions are enabled, a login or
 * logout button asks QueuesViewModel to toggle the user's state. A trailing queue with an empty id
 * or domain is a loading row, appended by showLoading and removed by hideLoading.
 */
package app.queue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.callqueue.CallQueue;
import app.contactcenter.QueueDetailsFragment;
import app.common.Refreshable;
import app.util.AppLog;
import app.viewmodels.QueuesViewModel;

import com.yokonetworks.yokomobile.R;

import org.linphone.LinphoneActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QueueListAdapter extends ListAdapter<CallQueue, QueueListAdapter.QueueViewHolder> {
    private static final DiffUtil.ItemCallback<CallQueue> DIFF_CALLBACK = new DiffUtil.ItemCallback<CallQueue>() {
        // Two missing agents count as equal and one missing counts as changed; otherwise stat and
        // entry option are compared exactly, case included.
        @Override
        public boolean areContentsTheSame(@NonNull CallQueue oldItem, @NonNull CallQueue newItem) {
            // equals compares only id, name and domain; the row also shows the counts and the agent's state.
            return oldItem.toString().equals(newItem.toString()) && (oldItem.getAgent() == null ? newItem.getAgent() == null
                    : newItem.getAgent() != null && oldItem.getAgent().getStat().equals(newItem.getAgent().getStat())
                    && oldItem.getAgent().getEntryOption().equals(newItem.getAgent().getEntryOption()));
        }

        @Override
        public boolean areItemsTheSame(@NonNull CallQueue oldItem, @NonNull CallQueue newItem) {
            return oldItem.isSameQueue(newItem);
        }
    };

    /**
     * Receives the login toggle requests sent by each row's button.
     */
    private final QueuesViewModel queueListener;
    private final Refreshable handler;
    /**
     * When false, the login button layout is hidden and gets no click listener.
     */
    private final boolean showActions;
    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static class QueueViewHolder extends RecyclerView.ViewHolder {
        TextView queueName, queueExtension, userStatus, queuedCallCount, agentCount;
        ImageView statusColor, statusIcon, loginLogoutBtn;
        LinearLayout loginLogoutBtnLayout, queueDetailsLayout;
        RelativeLayout myQueueLayout;

        public QueueViewHolder(@NonNull View itemView) {
            super(itemView);
            queueName = itemView.findViewById(R.id.queue_name);
            userStatus = itemView.findViewById(R.id.user_status_in_queue_text);
            queueExtension = itemView.findViewById(R.id.queue_extension);
            queuedCallCount = itemView.findViewById(R.id.queued_call_count);
            agentCount = itemView.findViewById(R.id.agent_count);
            statusColor = itemView.findViewById(R.id.status_color);
            statusIcon = itemView.findViewById(R.id.status_icon);
            loginLogoutBtn = itemView.findViewById(R.id.login_logout_btn);
            loginLogoutBtnLayout = itemView.findViewById(R.id.login_logout_btn_layout);
            myQueueLayout = itemView.findViewById(R.id.my_queue_layout);
            queueDetailsLayout = itemView.findViewById(R.id.my_queue_details_layout);
        }
    }

    public QueueListAdapter(Refreshable handler, QueuesViewModel queueListener, boolean allowAction) {
        super(DIFF_CALLBACK);
        this.handler = handler;
        this.queueListener = queueListener;
        this.showActions = allowAction;
    }

    // An empty id or domain marks the loading row at the end of the list.
    private boolean isPlaceholder(CallQueue queue) {
        // The null check comes first so the getters are never called on a missing item.
        return queue == null || queue.getId().equals("") || queue.getDomain().equals("");
    }

    public void showLoading() {
        // An empty list gets no loading row, and checking the last item keeps repeated calls from
        // adding a second one.
        if (getItemCount() > 0) {
            CallQueue placeholder = getItem(getItemCount() - 1);
            if (!isPlaceholder(placeholder)) {
                AppLog.debug("MyQueueAdapter", "adding loading view");
                List<CallQueue> temp = new ArrayList<>(getCurrentList());
                temp.add(new CallQueue());
                submitList(temp);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull QueueViewHolder holder, int position) {
        CallQueue queue = getItem(position);

        // Binding reads the agent's stat, so every queue shown in a bound row must carry an agent.
        boolean available = queue.getAgent().getStat().equalsIgnoreCase("available");
        Context context = holder.myQueueLayout.getContext();
        // Visibility is set in both branches because a recycled row keeps whatever its previous
        // binding left.
        if (showActions) {
            holder.loginLogoutBtnLayout.setVisibility(View.VISIBLE);
            holder.loginLogoutBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This uses the same rule as the display below, so the toggle matches the
                    // login or logout icon the row shows; the value captured here is replaced on
                    // the next bind.
                    boolean isOffline = !available && !queue.getAgent().getEntryOption().equalsIgnoreCase("immediate");
                    queueListener.toggleLogin(queue.getName(), context, isOffline);
                }
            });
        } else {
            holder.loginLogoutBtnLayout.setVisibility(View.GONE);
        }

        // The details fragment replaces the main container and is added to the back stack, so Back
        // returns to this list.
        holder.queueDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putSerializable("my_queue", queue);
                QueueDetailsFragment details = new QueueDetailsFragment();
                details.setArguments(args);
                LinphoneActivity.instance().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, details).addToBackStack(null).commit();
            }
        });
        holder.queueName.setText(queue.getDescription());
        holder.queueExtension.setText(queue.getName());
        holder.queuedCallCount.setText(queue.getQueuedCallCount());
        // Formatting with the default locale renders the count in the device's digits.
        holder.agentCount.setText(String.format(Locale.getDefault(), "%d", queue.getAgentAvailableCount()));

        // Each branch sets the same four views, so a recycled row never keeps the other state's
        // colour, label, icon visibility or button image.
        if (available || queue.getAgent().getEntryOption().equalsIgnoreCase("immediate")) {
            holder.statusColor.setImageDrawable(new ColorDrawable(0xFF19AD1D));
            holder.userStatus.setText(context.getString(R.string.online));
            holder.statusIcon.setVisibility(View.GONE);
            holder.loginLogoutBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_ns_logout));
        } else {
            holder.statusColor.setImageDrawable(new ColorDrawable(0xFFFF3B30));
            holder.userStatus.setText(context.getString(R.string.offline));
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.loginLogoutBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_ns_login));
        }
    }

    @NonNull
    @Override
    public QueueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, while the parent still
        // supplies the layout parameters.
        return new QueueViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_queue_item, parent, false));
    }

    public void hideLoading() {
        // Only a trailing placeholder is removed, so calling this with no loading row shown
        // changes nothing.
        if (getItemCount() > 0) {
            CallQueue placeholder = getItem(getItemCount() - 1);
            if (isPlaceholder(placeholder)) {
                AppLog.debug("MyQueueAdapter", "removing loading view");
                List<CallQueue> temp = new ArrayList<>(getCurrentList());
                temp.remove(temp.size() - 1);
                submitList(temp);
            }
        }
    }
}
