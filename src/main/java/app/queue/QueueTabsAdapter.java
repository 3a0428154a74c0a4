/*
 * ViewPager2 adapter for the two top-level tabs: the user's queues at position 0 and the user's
 * stats at any other position. With a count of two, that other position is only 1.
 */
package app.queue;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.contactcenter.MyQueuesFragment;
import app.contactcenter.MyStatsFragment;

public class QueueTabsAdapter extends FragmentStateAdapter {

    public QueueTabsAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new MyQueuesFragment();
        } else {
            return new MyStatsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the pages createFragment can return.
        return 2;
    }
}
