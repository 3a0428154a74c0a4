/*
 * ViewPager2 adapter for one queue's detail screen, with three pages: callers waiting, the queue's
 * agents and the user's stats. Only the agents page gets the queue passed at construction; the
 * other two are created without it. FragmentStateAdapter calls createFragment whenever a page is
 * first needed.
 */
package app.queue;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.callqueue.CallQueue;
import app.contactcenter.CallersWaitingFragment;
import app.contactcenter.MyStatsFragment;
import app.contactcenter.QueueAgentsFragment;

public class QueueDetailsPagerAdapter extends FragmentStateAdapter {

    /**
     * Passed only to the agents page.
     */
    private final CallQueue queue;

    public QueueDetailsPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, CallQueue queue) {
        super(fragmentManager, lifecycle);
        this.queue = queue;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new CallersWaitingFragment();
        } else if (position == 1) {
            return QueueAgentsFragment.newInstance(queue);
        } else {
            // With a count of 3, position 2 lands here and shows the agent's stats.
            return new MyStatsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the number of pages createFragment can return.
        return 3;
    }
}
