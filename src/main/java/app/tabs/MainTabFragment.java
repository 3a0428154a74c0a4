/*
 * Hosts the main tab bar and a ViewPager2 of section pages, and keeps the hosting activity's
 * toolbar spinner, title, menu and status chip in step with the selected section. onCreateView
 * works out each section's tab position from the UserSession flags and builds the tabs in that
 * same order. It then wires tab selection to the pager, and page selection back to the per-section
 * show methods. Positions, tab bar, pager and the resumed instance sit in static fields, so static
 * entry points such as selectTab and setTabBadge can act from elsewhere. onPause saves the
 * selected position and onResume restores that section's toolbar state, while picking the More tab
 * opens the activity's More menu instead of a page.
 */
package app.tabs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.adapters.TabPagerAdapter;
import app.calls.UserSession;
import app.util.AppLog;
import app.voicemail.CallHistoryFragment;
import app.voicemail.ContactFragment;
import app.voicemail.VoicemailFragment;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.linphone.LinphoneActivity;

public class MainTabFragment extends Fragment{

    /**
     * Set true by showChatTab and reset to false at the start of showTab and restoreTab, so it
     * tells whether chat was the last section shown.
     */
    public static boolean chatMode;
    /**
     * Tab position saved in onPause and read by restoreTab, updateTabTitle and initTabs; it starts
     * at 0, so a first view titles the first tab.
     */
    private int selectedTab = 0;
    /**
     * Static so the static methods can reach the tab bar; it stays null until the first
     * onCreateView, and refreshChatBadge and setTabBadge return without effect while it is null.
     */
    public static TabLayout tabLayout;
    public static ViewPager2 viewPager;
    /**
     * These starting values only hold until onCreateView overwrites every position from
     * computeTabIndex; a disabled section ends up as -1, which no real tab position matches.
     */
    private static int contactsTab = 1;
    private static int contactCenterTab = 0;
    private static int voicemailTab = 2;
    private static int historyTab = 4;
    private static int chatTab = 3;
    private static int moreTab = 6;
    private static int dialerTab = 7;

    /**
     * Last toolbar spinner looked up by hideSpinner or setupSpinner; the show methods do their own
     * local lookups instead.
     */
    CustomSpinner spinner;
    public static Menu toolMenu;
    /**
     * Non-null only between onResume and onPause; selectTab uses it to decide whether the full
     * page handling can run.
     */
    private static MainTabFragment instance;

    /**
     * Returns null unless some instance is currently between onResume and onPause.
     */
    public static MainTabFragment getInstance(){
        return instance;
    }

    /**
     * Makes the toolbar spinner visible, restores the activity navigation and menu, fills the
     * spinner with the call history choices and leaves history as the only titled tab. Unlike the
     * contacts and voicemail variants, it clears all titles itself and returns early when detached
     * from an activity.
     */
    public void showCallHistoryTab() {
        if (this.getActivity() == null) return;
        // The spinner lives in the activity's toolbar, not in this fragment's view, so it is found
        // through the activity.
        CustomSpinner spinner = (CustomSpinner)this.getActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        ((LinphoneActivity)requireActivity()).setupNavigation();
        ((LinphoneActivity)requireActivity()).setMenuVisible(true);
        ((LinphoneActivity)requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        setupSpinner(R.array.call_history_array, historyTab);
        clearTabTitles();
        setTabTitle(historyTab, R.string.tab_bar_history);
        hideStatusChip();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params are taken from container.
        View v = inflater.inflate(R.layout.tab_layout, null);


        // Positions must be computed before any tab or listener is set up, because the tab bar,
        // the pager callbacks and initTabs all compare against them. Example: call center off,
        // contacts and voicemail on, chat off, history on gives contacts 0, voicemail 1, history
        // 2, chat -1 and More 3.
        contactCenterTab = computeTabIndex(0);
        contactsTab = computeTabIndex(1);
        chatTab = computeTabIndex(3);
        historyTab = computeTabIndex(4);
        voicemailTab = computeTabIndex(2);
        dialerTab = computeTabIndex(6);
        moreTab = computeTabIndex(5);

        // Stored in static fields, so each new onCreateView replaces the tab bar and pager that
        // static callers see.
        tabLayout = v.findViewById(R.id.tabs);
        viewPager = v.findViewById(R.id.viewpager);

        // Change to different Indicator color
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(requireContext(), R.color.secondary));
        // No icon tint: each tab's icon keeps its own colours; the indicator and title mark the selected one.
        tabLayout.setTabIconTint(null);


        // tab bar elevation
        tabLayout.setElevation(6);

        // Keeps up to six pages on each side of the current one laid out, which covers every
        // section page.
        viewPager.setOffscreenPageLimit(6);

        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getLifecycle()));
        // Swiping is turned off, so the page only changes through setCurrentItem from the tab
        // listener.
        viewPager.setUserInputEnabled(false);


        // Every transform call restarts the fade and scale-in whatever the position is, so each
        // page on screen animates whenever pages move.
        viewPager.setPageTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                animateTabIn(page);
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator is left alone while the More position scrolls, since More is never
                // meant to be the indicated tab.
                if (position == moreTab) {
                    return;
                }
                // Moves only the indicator without selecting a tab, so no tab listener runs while
                // the pager scrolls.
                tabLayout.setScrollPosition(position, positionOffset, false);
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs after setCurrentItem from onTabSelected. showTab then calls select() on the
                // already selected tab, which only reaches the empty onTabReselected and so ends
                // the cycle.
                handlePageSelected(position);


            }
        });

        // Tabs are added before the selection listener exists, so the automatic selection of the
        // first added tab does not run the More or pager logic.
        applyTabIcons();
        // Titles the saved selectedTab position, which is 0 unless this instance was paused before
        // its view was rebuilt.
        updateTabTitle();

        /*Sets onTabSelected listener*/
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // This starts at 0 and is only updated through onTabUnselected(). Until then, More falls back to
            // position 0.
            int lastPosition = 0;

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The More tab never becomes the pager page. The tab at lastPosition gets select() and
                // openMoreMenu() runs on the activity, and the early return skips setCurrentItem.
                if (tab.getPosition() == moreTab) {
                    tabLayout.getTabAt(lastPosition).select();
                    ((LinphoneActivity) MainTabFragment.this.requireActivity()).openMoreMenu();
                    return;
                }

                // Any other tab moves the pager; onPageSelected then updates the toolbar for that
                // position.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the old tab as unselected before the new one as selected, so
                // when More is picked this still holds the tab to go back to.
                lastPosition = tab.getPosition();
            }
        });

        // Runs last, once positions and tabs exist, to set the spinner and status chip for
        // whichever section sits at position 0.
        initTabs();
        return v;
    }

    @Override
    public void onPause(){
        // Clearing instance first makes selectTab fall back to a plain select() while paused.
        instance = null;
        // The position is kept on this instance so that restoreTab in onResume can rebuild the
        // toolbar for it.
        selectedTab = tabLayout.getSelectedTabPosition();
        super.onPause();
    }

    @Override
    public void onResume(){
        instance = this;
        // restoreTab casts the activity and reads the tab bar; any exception there is printed and
        // the resume carries on.
        try {
            restoreTab();
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Rebuilds the tab bar from scratch in the fixed order call center, contacts, voicemail, chat,
     * history, dialer, More, adding only the enabled sections, with More always last.
     * computeTabIndex counts the same flags in the same order, so the two must change together.
     * The locally loaded drawables get a SRC_ATOP filter in the secondary colour, while the tabs
     * themselves use the tab_ icon resources.
     */
    private void applyTabIcons() {
        tabLayout.removeAllTabs();
        Drawable contactCenterIconUnselected = null;
        Drawable contactIconUnselected = null;
        Drawable chatIconUnselected = null;
        Drawable historyIconUnselected = null;
        Drawable voicemailIconUnselected = null;
        Drawable dialerIconUnselected = null;
        Drawable moreIconUnselected = null;

        Context context = getContext();
        if (context != null) {
            contactCenterIconUnselected =
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_ns_contact_center_orange);
            contactIconUnselected = ContextCompat.getDrawable(context, R.drawable.ic_ns_contacts_orange);
            voicemailIconUnselected = ContextCompat.getDrawable(context, R.drawable.ic_ns_voicemail_orange);
            chatIconUnselected = ContextCompat.getDrawable(context, R.drawable.ic_ns_chat_orange);
            historyIconUnselected = ContextCompat.getDrawable(context, R.drawable.ic_ns_call_history_orange);
            dialerIconUnselected = ContextCompat.getDrawable(context, R.drawable.ic_ns_dialer_orange);
            moreIconUnselected = ContextCompat.getDrawable(context, R.drawable.ic_ns_more_orange);
            if (contactCenterIconUnselected != null) {
                contactCenterIconUnselected.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.secondary),
                        PorterDuff.Mode.SRC_ATOP);
            }
            if (contactIconUnselected != null) {
                contactIconUnselected.setColorFilter(
                        ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (voicemailIconUnselected != null) {
                voicemailIconUnselected.setColorFilter(
                        ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (chatIconUnselected != null) {
                chatIconUnselected.setColorFilter(
                        ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (historyIconUnselected != null) {
                historyIconUnselected.setColorFilter(
                        ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (dialerIconUnselected != null) {
                dialerIconUnselected.setColorFilter(
                        ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (moreIconUnselected != null) {
                moreIconUnselected.setColorFilter(
                        ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
        }

        if (UserSession.isCallCenterEnabled(getContext())) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_call_center));
        }
        if (UserSession.showContacts(getContext())) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_contact));
        }
        if (UserSession.showVoicemail(getContext())) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_voicemail));
        }
        if (UserSession.isChatEnabled(getContext())) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_chat_and_sms));
        }
        if (UserSession.showCallHistory(getContext())) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_call_history));
        }
        if (UserSession.isChatOnlyMode(getContext())) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_dialer));
        }
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_more));
    }

    // Tab position of a section: number of enabled sections added before it, or -1 if disabled
    private int computeTabIndex(int index) {
        switch (index) {
            case 0:
                {
                    if (UserSession.isCallCenterEnabled(getContext())) {
                        return 0;
                    }
                }
                return -1;
            case 1:
                {
                    if (UserSession.showContacts(getContext())) {
                        ArrayList<Boolean> nums = new ArrayList<>();
                        nums.add(UserSession.isCallCenterEnabled(getContext()));
                        return countEnabled(nums);
                    }
                }
                return -1;
            case 2:
                {
                    if (UserSession.showVoicemail(getContext())) {
                        ArrayList<Boolean> nums = new ArrayList<>();
                        nums.add(UserSession.isCallCenterEnabled(getContext()));
                        nums.add(UserSession.showContacts(getContext()));
                        return countEnabled(nums);
                    }
                }
                return -1;
            case 3:
                {
                    if (UserSession.isChatEnabled(getContext())) {
                        ArrayList<Boolean> nums = new ArrayList<>();
                        nums.add(UserSession.isCallCenterEnabled(getContext()));
                        nums.add(UserSession.showContacts(getContext()));
                        nums.add(UserSession.showVoicemail(getContext()));
                        return countEnabled(nums);
                    }
                }
                return -1;
            case 4:
                {
                    if (UserSession.showCallHistory(getContext())) {
                        ArrayList<Boolean> nums = new ArrayList<>();
                        nums.add(UserSession.isCallCenterEnabled(getContext()));
                        nums.add(UserSession.showContacts(getContext()));
                        nums.add(UserSession.showVoicemail(getContext()));
                        nums.add(UserSession.isChatEnabled(getContext()));
                        return countEnabled(nums);
                    }
                }
                return -1;
            case 5:
                {
                    ArrayList<Boolean> nums = new ArrayList<>();
                    nums.add(UserSession.isCallCenterEnabled(getContext()));
                    nums.add(UserSession.showContacts(getContext()));
                    nums.add(UserSession.showVoicemail(getContext()));
                    nums.add(UserSession.isChatEnabled(getContext()));
                    nums.add(UserSession.showCallHistory(getContext()));
                    int v = countEnabled(nums);
                    // More counts every section before it. When none is enabled the result is 1
                    // rather than 0, which matches a chat-only layout with the dialer at 0 and
                    // More at 1.
                    return v > 0 ? v : v + 1;
                }
            case 6:
                {
                    // In chat-only mode the dialer gets position 0 without counting any other
                    // section.
                    if (UserSession.isChatOnlyMode(getContext())) {
                        return 0;
                    }
                }
                return -1;
        }
        return -1;
    }

    /**
     * Counts the true entries; a null entry would throw when it is unboxed.
     */
    private int countEnabled(ArrayList<Boolean> nums) {
        int r = 0;
        for (Boolean n : nums) {
            if (n) r++;
        }
        return r;
    }

    /**
     * Chooses the contacts spinner choices from the static UserSession.instance flag, not from the
     * context-based helpers used elsewhere in this class.
     */
    private int contactArrayRes() {
        return UserSession.instance.contactsEnabled
                ? R.array.residential_contact_array
                : R.array.contact_array;
    }

    public enum LoadState {
        START, LOADING, DATA
    }

    /**
     * Starts the page fully transparent at 95% size and animates it to full opacity and size over
     * the platform's short animation time.
     */
    private void animateTabIn(View page) {
        page.setAlpha(0f);
        page.setScaleX(0.95f);
        page.setScaleY(0.95f);
        page.setVisibility(View.VISIBLE);
        page.animate().
        alpha(1f).
        scaleX(1f).
        scaleY(1f).setDuration(page.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Codes 0, 1 and 2 stand for voicemail, chat and history. Unknown codes and disabled sections
     * resolve to -1 and are ignored. While resumed, the full page handling runs; otherwise only
     * select() is called on the tab, which needs a prior onCreateView to have set tabLayout.
     */
    public static void selectTab(int tab) {
        // This local shadows the instance field of the same name, so the saved position is left
        // untouched.
        int selectedTab = tabPositionFor(tab);
        if (selectedTab > -1 && instance != null) {
            // While resumed, this updates the toolbar and then selects the tab, which moves the
            // pager through the tab listener.
            instance.handlePageSelected(selectedTab);
        } else if (selectedTab > -1) {
            tabLayout.getTabAt(selectedTab).select();
        }
    }

    /**
     * Maps external section codes to the current tab positions, so results follow whichever
     * sections were enabled at the last onCreateView.
     */
    private static int tabPositionFor(int tab) {
        switch (tab) {
            case 0:
                return voicemailTab;
            case 1:
                return chatTab;
            case 2:
                return historyTab;
        }

        return -1;
    }

    /**
     * A pending call history reload takes priority: the history tab is selected and the chat check
     * is skipped. Otherwise the chat tab is selected only when the pending conversation id is
     * non-empty and chat is enabled for the activity. Selecting through the tab bar runs the
     * listener, which moves the pager.
     */
    public static void refreshChatBadge() {
        if (tabLayout != null && CallHistoryFragment.needsReload) {
            if (tabLayout.getTabAt(historyTab) != null) {
                tabLayout.getTabAt(historyTab).select();
            }
        } else if (tabLayout != null) {
            String conversationId = ChatAndSMSFragment.pendingConversationId;
            if (conversationId != null
                    && !conversationId.equals("")
                    && UserSession.isChatEnabled(LinphoneActivity.instance())
                    && tabLayout.getTabAt(chatTab) != null) {
                tabLayout.getTabAt(chatTab).select();
            }
        }
    }

    /**
     * The More position is ignored, so it never changes titles or the toolbar; every other
     * position clears all titles before showTab titles the chosen one.
     */
    public void handlePageSelected(int currentTab) {
        if (currentTab == moreTab) return;
        clearTabTitles();
        showTab(currentTab);
    }

    /**
     * Every existing tab gets setText(""). The show methods then set the single active title afterwards.
     */
    private void clearTabTitles() {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (tabLayout.getTabAt(i) != null) {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setText("");
                }
            }
        }
    }

    /**
     * Sets only the saved position's title, and the first match in the chain wins; the -1
     * positions of disabled sections never match a real tab.
     */
    private void updateTabTitle() {
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        if (tab == null) return;

        if (selectedTab == contactCenterTab) {
            tab.setText(R.string.title_contact_center);
        } else if (selectedTab == contactsTab) {
            tab.setText(R.string.title_contacts);
        } else if (selectedTab == voicemailTab) {
            tab.setText(R.string.title_voicemail);
        } else if (selectedTab == chatTab) {
            tab.setText(R.string.title_chat);
        } else if (selectedTab == historyTab) {
            tab.setText(R.string.tab_bar_history);
        } else if (selectedTab == moreTab) {
            tab.setText(R.string.title_more);
        } else if (selectedTab == dialerTab) {
            tab.setText(getString(R.string.title_dialer));
        }
    }

    /**
     * This mirrors showTab but does not call select() on the tab. Nothing happens when the saved
     * position no longer exists, for example after sections were disabled.
     */
    private void restoreTab() {

        if (tabLayout.getTabAt(selectedTab) == null) return;
        chatMode = false;
        if (selectedTab == contactCenterTab) {
            showContactCenterTab();
        } else if (selectedTab == contactsTab) {
            showContactsTab();
        } else if (selectedTab == voicemailTab) {
            showVoicemailTab();
        } else if (selectedTab == chatTab) {
            showChatTab();
        } else if (selectedTab == historyTab) {
            showCallHistoryTab();
        } else if (selectedTab == dialerTab) {
            showDialerTab();
        } else if (selectedTab == moreTab) {
            showMoreTab();
        }
    }

    /**
     * getTabAt returns null for an out-of-range position such as -1, so this would throw for a
     * disabled section's index; the show methods pass their own section's position.
     */
    private void setTabTitle(int tab, int resId) {
        tabLayout.getTabAt(tab).setText(resId);
    }

    /**
     * Sets up the toolbar for the section at position 0, checking sections in tab order so the
     * first enabled one wins. The contact center shows the status chip and every other case hides
     * it. Nothing happens when the saved position has no tab.
     */
    private void initTabs() {
        if (tabLayout.getTabAt(selectedTab) == null) return;
        if (contactCenterTab == 0) {
            // With the call center enabled every other position is at least 1 or -1, so 0 matches
            // no spinner case and setupSpinner resets the selection and hides the spinner.
            setupSpinner(R.array.call_center_array, 0);
            showStatusChip();
        } else if (contactsTab == 0) {
            // Here contactsTab is 0, so setupSpinner restores ContactFragment.contactType as the
            // selection.
            setupSpinner(contactArrayRes(), 0);
            hideStatusChip();
        } else if (voicemailTab == 0) {
            setupSpinner(R.array.voicemail_array, 0);
            hideStatusChip();
        } else if (chatTab == 0) {
            // Chat passes -1, so setupSpinner hides the spinner after loading the chat choices.
            setupSpinner(R.array.chat_and_sms_array, -1);
            hideStatusChip();
        } else if (historyTab == 0) {
            setupSpinner(R.array.call_history_array, 0);
            hideStatusChip();
        } else if (dialerTab == 0) {
            hideSpinner();
            hideStatusChip();
        }
    }

    /**
     * Counts of zero or less take the removeBadge() path and positive counts go to setNumber(number). An unknown
     * code gives -1, getTabAt returns null, and nothing happens. Exceptions are printed and
     * swallowed.
     */
    public static void setTabBadge(int tabIndex, int number) {
        if (tabLayout == null) return;
        try {
            int computedIndex = tabPositionFor(tabIndex);
            if (number <= 0) {
                if (tabLayout.getTabAt(computedIndex) != null) {
                    Objects.requireNonNull(tabLayout.getTabAt(tabPositionFor(tabIndex))).removeBadge();
                }
            } else if (tabLayout.getTabAt(computedIndex) != null) {
                // lets badge selected tab item
                Objects.requireNonNull(tabLayout.getTabAt(tabPositionFor(tabIndex))).
                        getOrCreateBadge().setNumber(number);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * chatMode is reset first so that only showChatTab can set it again. The final select() makes
     * the tab bar follow calls that did not come from a tap, such as selectTab.
     */
    private void showTab(int currentTab) {
        chatMode = false;
        if (currentTab == contactCenterTab) {
            showContactCenterTab();
        } else if (currentTab == contactsTab) {
            showContactsTab();
        } else if (currentTab == voicemailTab) {
            showVoicemailTab();
        } else if (currentTab == chatTab) {
            showChatTab();
        } else if (currentTab == historyTab) {
            showCallHistoryTab();
        } else if (currentTab == dialerTab) {
            showDialerTab();
        } else if (currentTab == moreTab) {
            showMoreTab();
        }

        if (tabLayout.getTabAt(currentTab) != null) {
            Objects.requireNonNull(tabLayout.getTabAt(currentTab)).select();
        }
    }

    /**
     * Shows the spinner with the contacts choices and hides the toolbar title, so the spinner
     * stands in for it, then titles the contacts tab. Passing contactsTab makes setupSpinner
     * restore the stored contact type. The caller must already have cleared the other titles.
     */
    public void showContactsTab() {
        CustomSpinner spinner =
                (CustomSpinner) requireActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        ((LinphoneActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((LinphoneActivity) requireActivity()).setupNavigation();
        ((LinphoneActivity) requireActivity()).setMenuVisible(true);
        setupSpinner(contactArrayRes(), contactsTab);
        setTabTitle(contactsTab, R.string.title_contacts);
        hideStatusChip();
    }

    /**
     * Same steps as showContactsTab for voicemail; passing voicemailTab makes setupSpinner restore
     * VoicemailFragment.currentType as the choice.
     */
    public void showVoicemailTab() {
        CustomSpinner spinner =
                (CustomSpinner) requireActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        ((LinphoneActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((LinphoneActivity) requireActivity()).setupNavigation();
        ((LinphoneActivity) requireActivity()).setMenuVisible(true);
        setupSpinner(R.array.voicemail_array, voicemailTab);
        setTabTitle(voicemailTab, R.string.title_voicemail);
        hideStatusChip();
    }

    /**
     * Chat uses a plain toolbar title from UserSession instead of the spinner and hides the menu.
     * Because chatTab fails every spinner case, setupSpinner hides the spinner again after loading
     * the chat choices.
     */
    public void showChatTab() {
        if (this.getActivity() == null) return;
        CustomSpinner spinner =
                (CustomSpinner) this.getActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(UserSession.getChatTitleRes());
        ((LinphoneActivity) getActivity()).setMenuVisible(false);
        chatMode = true;

        setupSpinner(R.array.chat_and_sms_array, chatTab);
        setTabTitle(chatTab, UserSession.getChatTitleRes());
        hideStatusChip();
    }

    /**
     * Shows the More title and makes the spinner visible, but setupSpinner with -1 then hides it
     * again; the status chip is not changed here.
     */
    private void showMoreTab() {
        CustomSpinner spinner =
                (CustomSpinner) requireActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
        ((LinphoneActivity) requireActivity()).setMenuVisible(true);
        setupSpinner(R.array.more_array, -1);
        setTabTitle(moreTab, R.string.title_more);
    }

    /**
     * Shows the plain title with no spinner. Unlike the other sections it neither changes the
     * status chip nor calls setupNavigation.
     */
    private void showContactCenterTab() {
        CustomSpinner spinner =
                (CustomSpinner) requireActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        ((LinphoneActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((LinphoneActivity) requireActivity()).setMenuVisible(true);
        setupSpinner(R.array.call_center_array, -1);
        setTabTitle(contactCenterTab, R.string.title_contact_center);
    }

    /**
     * Hides the spinner outright, sets the toolbar title to the dialer string and clears the other
     * titles itself, as showCallHistoryTab does.
     */
    private void showDialerTab() {
        hideSpinner();
        ((LinphoneActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((LinphoneActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.title_dialer));
        clearTabTitles();
        setTabTitle(dialerTab, R.string.title_dialer);
        hideStatusChip();
    }

    public void hideSpinner() {
        spinner = requireActivity().findViewById(R.id.nav_spinner);
        if (spinner != null) spinner.setVisibility(View.GONE);
    }

    /**
     * Fills the toolbar spinner from a string array whose last entry is a hint rather than a
     * choice, then restores the stored choice for contacts, voicemail or history. Any other tab2,
     * including -1 and the positions of other sections, resets the selection to 0 and hides the
     * spinner. The tab2 >= 0 checks stop -1 from matching a disabled section whose position is
     * also -1.
     */
    public void setupSpinner(int stringsList, int tab2) {
        if (this.getActivity() == null) return;
        AppLog.debug("TabFragment",
        "setupToolbarSpinner, " +
                "position: " + tab2 + ", string array: "
                + (getResources().getStringArray(stringsList) != null
                        ? Arrays.asList(getResources().getStringArray(stringsList)).toString()
                        : "null"));

        spinner = requireActivity().findViewById(R.id.nav_spinner);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.getActivity(),
                R.layout.spinner_toolbar,
                getResources().getStringArray(stringsList)){
            @Override
            public int getCount() {
                // don't display last item. It is used for hint.
                int count = super.getCount();
                // Example: a four-entry array reports three items, so entries 0 to 2 are the
                // choices and entry 3 is never listed. An empty array stays at 0 rather than -1.
                return count == 0 ? count : count - 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // position 0 displays the last item (hint)

                AppLog.debug("TabFragment",
                        "change text in Spinner");
                int customPos;

                // super.getCount() is the full array length here, so only positions past every
                // entry fall back to 0.
                if(position >= super.getCount()){
                    customPos = 0;
                } else{
                    customPos = position;
                }

                View view = super.getView(customPos, convertView, parent);
                // At position 0 the closed spinner shows the hint, because getCount() is the
                // length minus one, which is the index of the last entry. Example: with four
                // entries, position 0 displays entry 3.
                if (customPos == 0) {
                    TextView txtView  = (TextView) view.findViewById(android.R.id.text1);
                    txtView.setText(getItem(getCount())); // set last item
                }

                return view;
            }


        };

        // Dropdown rows use their own layout and getDropDownView is not overridden, so the list
        // shows the real entries rather than the hint.
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // finally, data bind the spinner object with adapter
        spinner.setAdapter(spinnerAdapter);

        // The stored selections are static fields of the section fragments, so the spinner matches
        // what each section last showed.
        if (tab2 >= 0 && tab2 == contactsTab)
            spinner.setSelection(ContactFragment.contactType);
        else if (tab2 >= 0 && tab2 == voicemailTab)
            spinner.setSelection(VoicemailFragment.currentType);
        else if (tab2 >= 0 && tab2 == historyTab)
            spinner.setSelection(CallHistoryFragment.selectedTab);
        else {
            spinner.setSelection(0);
            hideSpinner();
        }

    }

    /**
     * The chip is looked up in the activity's view tree, and a missing chip is ignored.
     */
    public void hideStatusChip(){
        LinearLayout statusChip = requireActivity().findViewById(R.id.user_agent_status_chip);
        if (statusChip != null) statusChip.setVisibility(View.GONE);
    }

    /**
     * Within this class only initTabs calls this, when the contact center sits at position 0.
     */
    public void showStatusChip(){
        LinearLayout statusChip = requireActivity().findViewById(R.id.user_agent_status_chip);
        if (statusChip != null) statusChip.setVisibility(View.VISIBLE);
    }
}
