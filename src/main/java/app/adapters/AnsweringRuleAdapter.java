/*
 * Binds a list of call-forward rules to RecyclerView rows. Each row shows the rule's name and a
 * text that sums up whether it has labels, date items, both or neither. It also shows up to four
 * icons and an active or disabled status image. The adapter keeps the list it was given and
 * changes it in place: setRules replaces its contents, and moveItem swaps two entries during a
 * drag. Tapping a row's info area opens the rule's details through LinphoneActivity, but only
 * while that activity exists.
 */
package app.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.CallForwardRule;
import app.ui.AnsweringRuleInfoFragment;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.Collections;

import org.linphone.LinphoneActivity;

public class AnsweringRuleAdapter extends RecyclerView.Adapter<AnsweringRuleAdapter.AnsweringRuleViewHolder> {

    /**
     * This is the same list object passed to the constructor, so setRules and moveItem also change
     * the caller's list.
     */
    private final ArrayList<CallForwardRule> rules;

    /**
     * Caches the row's views once per inflated row, so binding does not look them up again except
     * for the icon slots.
     */
    public static class AnsweringRuleViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final LinearLayout infoLayout;
        private final ImageButton gripButton;
        private final TextView timeDescriptionView;
        private final ImageView statusImage;
        /**
         * Holds the icon slot most recently made visible; it is reassigned for each icon drawn
         * during a bind.
         */
        private ImageView iconView;

        public AnsweringRuleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.answeringRuleTitle);
            infoLayout = itemView.findViewById(R.id.answeringRuleInfo);
            gripButton = itemView.findViewById(R.id.answeringRuleGrip);
            timeDescriptionView = itemView.findViewById(R.id.answeringRuleTimeDescription);
            statusImage = itemView.findViewById(R.id.answering_rule_item_status_image);
            iconView = null;
        }
    }

    /**
     * Icon slot ids in fill order: rule icon 0 goes into icon3, icon 1 into icon2, and so on, so
     * slots fill from icon3 down to icon0.
     */
    private static final int[] iconIds = {
            R.id.icon3,
            R.id.icon2,
            R.id.icon1,
            R.id.icon0,
    };

    public AnsweringRuleAdapter(ArrayList<CallForwardRule> rules) {
        this.rules = rules;
    }

    @Override
    public void onBindViewHolder(AnsweringRuleAdapter.AnsweringRuleViewHolder holder, int position) {
        // Final so the click listener below can send this exact rule.
        final CallForwardRule rule = rules.get(position);

        // Bind the title
        holder.titleView.setText(rules.get(position).getName());

        // Tag the views with the rule position
        holder.infoLayout.setTag(position);
        // Tags are rewritten on every bind, so they hold the position from the latest bind.
        holder.gripButton.setTag(position);

        // Bind the time description and icons
        String[] labels = rule.labels;
        // A label counts as active when it is non-null and non-empty; one such label is enough.
        boolean hasActiveLabel = false;

        for (String label : labels) {
            if (label != null && !label.contentEquals("")) {
                hasActiveLabel = true;
                break;
            }
        }

        // The two flags pick one of four texts: no items and no labels give "always"; labels only
        // give days and times; items only give specific dates; both give days and specific dates.
        if (rule.items.isEmpty() && !hasActiveLabel) {
            holder.timeDescriptionView.setText(R.string.answering_rules_always);
        } else if (rule.items.isEmpty()) {
            holder.timeDescriptionView.setText(R.string.answering_rules_days_and_times);
        } else if (!hasActiveLabel) {
            holder.timeDescriptionView.setText(R.string.answering_rules_specific_dates);
        } else {
            holder.timeDescriptionView.setText(R.string.answering_rules_days_and_specific_dates);
        }

        // Stops at the first zero id or after four slots. Slots after the stop stay hidden.
        for (int iconId : iconIds) holder.itemView.findViewById(iconId).setVisibility(View.GONE);
        // For example, rule.iconIds {a, b, 0, c} shows a in icon3 and b in icon2, then stops at
        // the zero, so c is never shown. A fifth nonzero id fails i < 4 and also stops the loop.
        for (int i = 0; i < rule.iconIds.length; i++) {
            if (i < iconIds.length && rule.iconIds[i] != 0) {
                holder.iconView = holder.itemView.findViewById(iconIds[i]);
                holder.iconView.setImageResource(rule.iconIds[i]);
                holder.iconView.setVisibility(View.VISIBLE);
            }
            else {
                break;
            }
        }

        // Set the status icon
        if (rule.active) {
            // active takes precedence over disabled. When neither is set, INVISIBLE still keeps
            // the icon's space in the layout.
            holder.statusImage.setImageResource(R.drawable.ic_ns_rule_active_16dp);
            holder.statusImage.setVisibility(View.VISIBLE);
        }
        else if (rule.disabled) {
            holder.statusImage.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
            holder.statusImage.setVisibility(View.VISIBLE);
        }
        else {
            holder.statusImage.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on each bind and replaces the old one, so a recycled row always
        // opens the rule it currently shows.
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LinphoneActivity.isInstantiated()) {
                    final Fragment destination = new AnsweringRuleInfoFragment();
                    final Bundle arguments = new Bundle();
                    // The whole rule travels in the Bundle as a Serializable under
                    // "answering_rule", so CallForwardRule must stay Serializable.
                    arguments.putSerializable("answering_rule", rule);
                    destination.setArguments(arguments);
                    LinphoneActivity.instance().showAnsweringRuleInfo(arguments);
                }
            }
        });
    }

    @Override
    public AnsweringRuleAdapter.AnsweringRuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new AnsweringRuleAdapter.AnsweringRuleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answering_rule, parent, false));
    }

    /**
     * Copies the entries into the held list instead of replacing the reference, then redraws every
     * row.
     */
    public void setRules(ArrayList<CallForwardRule> rules) {
        this.rules.clear();
        this.rules.addAll(rules);
        notifyDataSetChanged();
    }

    /** One step of a drag: swaps the two rules and moves the row. */
    public void moveItem(int fromPosition, int toPosition) {
        Collections.swap(rules, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }
}
