/*
 * RecyclerView adapter listing a queue's agents, one row each with name, device, an Online or
 * Offline label and a green or red swatch. Rows are diffed on submitList: isSameAgent decides
 * identity, and equals plus stat and entry option decides content. A trailing agent with an empty
 * id or domain acts as a loading row. showLoading appends one and hideLoading removes it, each by
 * copying the read-only current list and resubmitting the copy.
 */
package app.queue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.callqueue.QueueAgent;
import app.util.AppLog;
import app.viewmodels.QueueAgentsViewModel;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AgentListAdapter extends ListAdapter<QueueAgent, AgentListAdapter.AgentViewHolder> {
    /**
     * DiffUtil first pairs old and new rows with areItemsTheSame, then asks areContentsTheSame
     * only for paired rows to decide whether to rebind.
     */
    private static final DiffUtil.ItemCallback<QueueAgent> DIFF_CALLBACK = new DiffUtil.ItemCallback<QueueAgent>() {
        @Override
        public boolean areContentsTheSame(@NonNull QueueAgent oldItem, @NonNull QueueAgent newItem) {
            // equals ignores the stat and entry option, which the row shows.
            return oldItem.equals(newItem) && Objects.equals(oldItem.getStat(), newItem.getStat())
                    && Objects.equals(oldItem.getEntryOption(), newItem.getEntryOption());
        }

        @Override
        public boolean areItemsTheSame(@NonNull QueueAgent oldItem, @NonNull QueueAgent newItem) {
            return oldItem.isSameAgent(newItem);
        }
    };

    private final QueueAgentsViewModel agentListener;

    /**
     * Holds the row's views, looked up by id once when the row is inflated, so each bind skips the
     * search.
     */
    public static class AgentViewHolder extends RecyclerView.ViewHolder {
        TextView agentName, agentExtension, agentStatusMessage;
        ImageView statusColor, moreBtn;
        LinearLayout agentInfoLayout;
        RelativeLayout queueAgentLayout;

        public AgentViewHolder(@NonNull View itemView) {
            super(itemView);
            agentName = itemView.findViewById(R.id.agent_name);
            agentExtension = itemView.findViewById(R.id.agent_extension);
            agentStatusMessage = itemView.findViewById(R.id.agent_status_message);
            statusColor = itemView.findViewById(R.id.status_color);
            queueAgentLayout = itemView.findViewById(R.id.queue_agent_layout);
            agentInfoLayout = itemView.findViewById(R.id.agent_info_layout);
            moreBtn = itemView.findViewById(R.id.more_btn);
        }
    }

    public AgentListAdapter(QueueAgentsViewModel listener) {
        super(DIFF_CALLBACK);
        this.agentListener = listener;
    }

    // An empty id or domain marks the loading row at the end of the list.
    private boolean isPlaceholder(QueueAgent queueAgent) {
        // The null check comes first so the getters are never called on a missing item.
        return queueAgent == null || queueAgent.getId().equals("") || queueAgent.getDomain().equals("");
    }

    public void showLoading() {
        // An empty list gets no loading row, so calling this before any data arrives does nothing.
        if (getItemCount() > 0) {
            QueueAgent placeholder = getItem(getItemCount() - 1);
            // Checking the last item keeps repeated calls from stacking a second loading row.
            if (!isPlaceholder(placeholder)) {
                AppLog.debug("MyQueueAdapter", "adding loading view");
                List<QueueAgent> temp = new ArrayList<>(getCurrentList());
                // hideLoading removes this row only if isPlaceholder accepts it, which needs a new
                // QueueAgent to have an empty id or domain.
                temp.add(new QueueAgent());
                submitList(temp);
            }
        }
    }

    /**
     * Only the returned label matters; the branches before it just log the entry mode,
     * availability and subgroup.
     */
    public String getAgentStatusMsg(QueueAgent queueAgent) {
        String subGroup = queueAgent.getSubGroup();
        if (queueAgent.getEntryOption().equalsIgnoreCase("immediate")) {
            // is immediate
            String immediate = queueAgent.getStat();
            if (immediate.equalsIgnoreCase("available")) {
                Log.d("MyQueueAdapter", "getAgentStatusMsg: Agent is immediate and available, Grouping: " + subGroup);
            } else {
                Log.d("MyQueueAdapter", "getAgentStatusMsg: Agent is immediate and unavailable, Grouping: " + subGroup);
            }
        } else {
            if (queueAgent.getStat().equalsIgnoreCase("available")) {
                Log.d("MyQueueAdapter", "getAgentStatusMsg: Agent is manual and available, Grouping: " + subGroup);
            } else {
                Log.d("MyQueueAdapter", "getAgentStatusMsg: Agent is manual and unavailable, Grouping: " + subGroup);
            }
        }

        // Example: stat "away" with entry option "manual" gives Offline, while stat "away" with
        // entry option "immediate" gives Online; both comparisons ignore case.
        return queueAgent.getStat().equalsIgnoreCase("available") || queueAgent.getEntryOption().equalsIgnoreCase("immediate") ? "Online" : "Offline";
    }
    @Override
    public void onBindViewHolder(@NonNull AgentViewHolder holder, int position) {
        QueueAgent queueAgent = getItem(position);

        boolean available = queueAgent.getStat().equalsIgnoreCase("available");
        Context context = holder.queueAgentLayout.getContext();
        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MyQueueAdapter", "onClick: More btn pressed");
            }
        });

        holder.agentName.setText(queueAgent.getSubFullname());
        holder.agentExtension.setText(queueAgent.getDevice());
        holder.agentStatusMessage.setText(getAgentStatusMsg(queueAgent));

        // This is the same rule as getAgentStatusMsg, so the swatch is green exactly when the
        // label reads Online and red otherwise.
        if (available || queueAgent.getEntryOption().equalsIgnoreCase("immediate")) {
            holder.statusColor.setImageDrawable(new ColorDrawable(0xFF00AA00));
        } else {
            holder.statusColor.setImageDrawable(new ColorDrawable(0xFFAA0000));
        }
    }

    @NonNull
    @Override
    public AgentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, while the parent still
        // supplies the layout parameters.
        return new AgentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.queue_agent_item, parent, false));
    }

    public void hideLoading() {
        // Only a trailing placeholder is removed, so calling this when no loading row is shown
        // leaves the list unchanged.
        if (getItemCount() > 0) {
            QueueAgent placeholder = getItem(getItemCount() - 1);
            if (isPlaceholder(placeholder)) {
                AppLog.debug("MyQueueAdapter", "removing loading view");
                List<QueueAgent> temp = new ArrayList<>(getCurrentList());
                temp.remove(temp.size() - 1);
                submitList(temp);
            }
        }
    }
}
