/*
 * Builds the pages of a ViewPager2 tab strip from session feature flags. The tabs keep a fixed
 * order (call center, contacts, voicemail, chat, history), each enabled tab takes the next index,
 * and one empty page follows them. tabPosition turns each kind into an index, createFragment
 * matches a position against those indices and builds a new fragment, and getItemCount counts the
 * same flags. Every flag is read from UserSession against the main activity's current instance on
 * each call, so no position is cached.
 */
package app.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.calls.UserSession;
import app.contactcenter.ContactCenterFragment;
import app.util.AppLog;
import app.voicemail.CallHistoryFragment;
import app.voicemail.ContactFragment;
import app.voicemail.DialerFragment;
import app.voicemail.VoicemailFragment;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;

public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * Returns the page index for a fragment kind, or -1 when that kind is off. With call center
     * off, contacts on and voicemail on, case 1 gives 0 and case 2 gives 1. The flag lists here must
     * stay in step with getItemCount.
     */
    private int tabPosition(int fragmentOrder) {
        // An enabled kind's index is the number of enabled kinds before it in that order, so
        // disabled tabs leave no gaps.
        switch (fragmentOrder) {
            case 0: //contact center fragment
                if (UserSession.isCallCenterEnabled(LinphoneActivity.instance())) return 0;
                else return -1;

            case 1: //contacts fragment
                if (UserSession.showContacts(LinphoneActivity.instance())) {
                    ArrayList<Boolean> tabOptions = new ArrayList<>();
                    tabOptions.add(UserSession.isCallCenterEnabled(LinphoneActivity.instance()));
                    return countTrue(tabOptions);  //expected values is 0 or 1
                } else return -1;

            case 2: //voicemail fragment
                if (UserSession.showVoicemail(LinphoneActivity.instance())) {
                    ArrayList<Boolean> tabOptions = new ArrayList<>();
                    tabOptions.add(UserSession.isCallCenterEnabled(LinphoneActivity.instance()));
                    tabOptions.add(UserSession.showContacts(LinphoneActivity.instance()));
                    return countTrue(tabOptions);  //expected values is 0 to 2
                } else return -1;

            case 3: //chat fragment
                if (UserSession.isChatEnabled(LinphoneActivity.instance())) {
                    ArrayList<Boolean> tabOptions = new ArrayList<>();
                    tabOptions.add(UserSession.isCallCenterEnabled(LinphoneActivity.instance()));
                    tabOptions.add(UserSession.showContacts(LinphoneActivity.instance()));
                    tabOptions.add(UserSession.showVoicemail(LinphoneActivity.instance()));
                    return countTrue(tabOptions);  //expected values is 0 to 3
                } else return -1;

            case 4: //history fragment
                if (UserSession.showCallHistory(LinphoneActivity.instance())) {
                    ArrayList<Boolean> tabOptions = new ArrayList<>();
                    tabOptions.add(UserSession.isCallCenterEnabled(LinphoneActivity.instance()));
                    tabOptions.add(UserSession.showContacts(LinphoneActivity.instance()));
                    tabOptions.add(UserSession.showVoicemail(LinphoneActivity.instance()));
                    tabOptions.add(UserSession.isChatEnabled(LinphoneActivity.instance()));
                    return countTrue(tabOptions);  //expected values is 0 to 4
                } else return -1;

            // Chat-only mode shares index 0 with the call center tab; when both are on, the order
            // of checks in createFragment lets the call center win.
            case 5: //chat-only mode fragment
                if (UserSession.isChatOnlyMode(LinphoneActivity.instance())) return 0;
                return -1;


            // The empty tab comes after all enabled kinds, so with all five on it gets index 5.
            // With none on, the count of 0 is raised to 1, which leaves index 0 for the chat-only
            // page.
            case 6: //emptyfragment
                ArrayList<Boolean> tabOptions = new ArrayList<>();
                tabOptions.add(UserSession.isCallCenterEnabled(LinphoneActivity.instance()));
                tabOptions.add(UserSession.showContacts(LinphoneActivity.instance()));
                tabOptions.add(UserSession.showCallHistory(LinphoneActivity.instance()));
                tabOptions.add(UserSession.isChatEnabled(LinphoneActivity.instance()));
                tabOptions.add(UserSession.showVoicemail(LinphoneActivity.instance()));
                int tabCount = countTrue(tabOptions);
                if (tabCount <= 0) tabCount += 1;
                return tabCount;  //1 empty tab if there are no others enabled


            default:
                return -1;
        }
    }

    public TabPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        // All indices are recomputed on each call, and a disabled kind gets -1, which no real
        // position matches.
        int contactCenterPosition = tabPosition(0);
        int contactsPosition = tabPosition(1);
        int voicemailPosition = tabPosition(2);
        int chatPosition = tabPosition(3);
        int historyPosition = tabPosition(4);
        int chatOnlyPosition = tabPosition(5);
        int emptyPosition = tabPosition(6);




        // The first match in this chain wins, which settles clashes such as chat-only mode and the
        // call center both at 0.
        if (position == contactCenterPosition) {
            return createContactCenterFragment();
        } else if (position == contactsPosition) {
            return createContactsFragment();
        } else if (position == voicemailPosition) {
            return createVoicemailFragment();
        } else if (position == chatPosition) {
            return createChatFragment();
        } else if (position == historyPosition) {
            return createCallHistoryFragment();
        } else if (position == chatOnlyPosition) {
            return createDialerFragment();
        } else if (position == emptyPosition) {
            return new Fragment();  //returns an empty tab
        } else {
            AppLog.wtf("TabFragmentAdapter", "Returning undefined fragment! Position: " + position);
            return new Fragment();  //returns an empty tab
        }
    }

    @Override
    public int getItemCount() {

        // The flags are added in a different order from tabPosition, which does not change the
        // count.
        ArrayList<Boolean> tabOptions = new ArrayList<>();
        tabOptions.add(UserSession.isCallCenterEnabled(LinphoneActivity.instance()));
        tabOptions.add(UserSession.showContacts(LinphoneActivity.instance()));
        tabOptions.add(UserSession.showCallHistory(LinphoneActivity.instance()));
        tabOptions.add(UserSession.isChatEnabled(LinphoneActivity.instance()));
        tabOptions.add(UserSession.showVoicemail(LinphoneActivity.instance()));

        // One extra page holds the trailing empty tab, so all five flags on gives 6. With none on
        // the count is 2: page 0 can hold the chat-only dialer and page 1 the empty tab.
        int count = countTrue(tabOptions);
        if (count > 0) {
            count += 1;
        } else {
            count = 2;
        }

        return count;
    }

    /**
     * Each page is a new instance: a static one may still belong to another (finishing) main screen.
     */
    private CallHistoryFragment createCallHistoryFragment() {
        return new CallHistoryFragment();
    }

    private ChatAndSMSFragment createChatFragment() {
        return new ChatAndSMSFragment();
    }


    private ContactCenterFragment createContactCenterFragment() {
        return new ContactCenterFragment();
    }

    private ContactFragment createContactsFragment() {
        return new ContactFragment();
    }


    private DialerFragment createDialerFragment() {
        return new DialerFragment();
    }

    private VoicemailFragment createVoicemailFragment() {
        return new VoicemailFragment();
    }

    /**
     * Counts the true entries, unboxing each Boolean in the loop.
     */
    private int countTrue(ArrayList<Boolean> list) {
        int count = 0;

        for (Boolean boolVal : list) {
            if (boolVal) count++;
        }

        return count;
    }

}
