/*
 * Launches the app through the launcher and checks the main tabs against the UI config. setUp
 * starts the host and resets the core and the session. loggedIn writes the login state and creates
 * LinphoneService, launch starts the launcher, and the tests then read MainTabFragment's static
 * tabLayout and viewPager. Because those statics and the tab pages outlive an activity that is
 * never destroyed, tearDown removes the activity's fragments. A test that skips loggedIn sees the
 * login screen.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.calls.UserSession;
import app.core.CoreManager;
import app.ui.PreferencesFragment;
import app.voicemail.CallHistoryFragment;
import app.voicemail.ContactFragment;
import app.voicemail.VoicemailFragment;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;
import com.yokonetworks.yokomobile.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.api.ApiStubServer;

/**
 * The main-screen jobs through the launcher: the main tabs the UI config enables after a login, switching
 * tabs, the More menu, and a call placed from the main screen. The licence check stays in force;
 * the test starts behind it by writing what the login leaves (flags, SIP account, session values
 * of the licence reply, the tokens of a password grant at the REST stand-in, the UI config).
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * The five section flags; every logged-in test sets all five, so no tab depends on a default.
     */
    private static final String CC = "MOBILE_ANDROID_CALL_CENTER_ENABLED", CONTACTS = "MOBILE_ANDROID_SHOW_CONTACTS",
            VOICEMAIL = "MOBILE_ANDROID_SHOW_VOICEMAIL", CHAT = "MOBILE_ANDROID_CHAT_ENABLED",
            HISTORY = "MOBILE_ANDROID_SHOW_CALLHISTORY";

    private Application app;
    private ApiStubServer api;
    private LinphoneActivity main;

    @Before
    public void setUp() throws Exception {
        api = LaunchApp.startHost();
        app = RuntimeEnvironment.getApplication();
        CoreManager.destroy();
        UserSession.instance = new UserSession();
    }

    /** The state a password login of 1001@demo.example leaves, with the given UI config (name, value...). */
    private void loggedIn(String... uiConfig) throws Exception {
        SignedIn.as1001(uiConfig);
        UserSession.instance.userScope = "Call Center Agent";
        // Created after the login state is written, so the service finds the account when it
        // restores it.
        Robolectric.buildService(LinphoneService.class).create(); // the host starts it; it restores the account
    }

    /** Static instances of the tab pages must not outlive this test's (never destroyed) activity. */
    @After
    public void tearDown() {
        // main stays null when launch never ran, so there is nothing to remove then.
        if (main != null) {
            FragmentManager fm = main.getSupportFragmentManager();
            for (Fragment fragment : fm.getFragments()) {
                // Removes each fragment at once, so none is left attached when the next test
                // starts.
                fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
        }
    }

    private void launch() throws Exception {
        main = (LinphoneActivity) LaunchApp.launchLauncher();
    }

    private static void select(int tab) {
        // Index counts only the tabs present, so the same number means different sections under
        // different configs.
        MainTabFragment.tabLayout.getTabAt(tab).select();
        // The pause lets the pager finish scrolling before the tests read currentItem or the
        // toolbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page scroll settles
    }

    private static List<Class<?>> pages(LinphoneActivity activity) {
        List<Class<?>> classes = new ArrayList<>();
        // The pages are children of the fragment in fragment_container, and only pages already
        // created are listed.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            classes.add(page.getClass());
        }
        return classes;
    }

    @Test
    public void launcherWithoutLoginOpensTheLoginScreen() throws Exception {
        // No login state has been written, so the launcher ends on the login screen.
        Activity front = LaunchApp.launchLauncher();
        assertTrue(front instanceof LoginActivity);
    }

    @Test
    public void afterLoginTheTabsAreTheSectionsTheUiConfigEnables() throws Exception {
        // With call center and contacts off, the three enabled sections plus More make the four
        // tabs, with voicemail first.
        loggedIn(CC, "no", CONTACTS, "no", VOICEMAIL, "yes", CHAT, "yes", HISTORY, "yes");
        launch();

        assertEquals(4, MainTabFragment.tabLayout.getTabCount()); // voicemail, chat, history, More
        // The pager has one item per tab, More included.
        assertEquals(4, MainTabFragment.viewPager.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.title_voicemail), MainTabFragment.tabLayout.getTabAt(0).getText().toString());
        List<Class<?>> pages = pages(main);
        assertTrue(pages.contains(VoicemailFragment.class));
        assertTrue(pages.contains(ChatAndSMSFragment.class));
        assertTrue(pages.contains(CallHistoryFragment.class));
    }

    @Test
    public void switchingTabsMovesThePagerAndTheToolbar() throws Exception {
        loggedIn(CC, "no", CONTACTS, "no", VOICEMAIL, "no", CHAT, "yes", HISTORY, "yes");
        launch();
        Spinner spinner = main.findViewById(R.id.nav_spinner);

        // With voicemail off, chat is tab 0, history is tab 1 and More is tab 2.
        select(1); // history
        assertEquals(1, MainTabFragment.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(4, spinner.getAdapter().getCount()); // All, Missed, Incoming, Outgoing (+ hint)
        assertEquals(app.getString(R.string.tab_bar_history), MainTabFragment.tabLayout.getTabAt(1).getText().toString());

        select(0); // chat
        assertEquals(0, MainTabFragment.viewPager.getCurrentItem());
        assertEquals(View.GONE, spinner.getVisibility());
        // The toolbar title follows the chat page, using the title resource UserSession chooses.
        assertEquals(app.getString(UserSession.getChatTitleRes()), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theSpinnerActsOnTheTabThatShows() throws Exception {
        loggedIn(CC, "no", CONTACTS, "yes", VOICEMAIL, "no", CHAT, "no", HISTORY, "yes");
        launch(); // opens on Contacts; the history page is made off screen
        // Saves the history page's selected filter, so the next check shows the spinner change did
        // not reach it.
        int history = CallHistoryFragment.selectedTab;

        ((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(2); // Directory
        LaunchApp.idle();
        assertEquals(2, ContactFragment.contactType);
        assertEquals(history, CallHistoryFragment.selectedTab);
    }

    @Test
    public void moreTabKeepsThePageAndOpensTheMenuOfScreens() throws Exception {
        // Chat is the only section, so More is tab 1; greetings are switched off to check the menu
        // hides them.
        loggedIn(CC, "no", CONTACTS, "no", VOICEMAIL, "no", CHAT, "yes", HISTORY, "no",
                "MOBILE_ANDROID_SHOW_GREETINGS", "no");
        launch();

        select(1); // More
        // Selecting More opens a popup and leaves both the pager and the selected tab on chat.
        assertEquals(0, MainTabFragment.viewPager.getCurrentItem());
        assertEquals(0, MainTabFragment.tabLayout.getSelectedTabPosition());
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(more);
        Menu menu = more.getMenu();
        assertFalse(menu.findItem(R.id.more_greetings).isVisible());
        assertTrue(menu.findItem(R.id.more_answering_rules).isVisible());
        assertFalse(menu.findItem(R.id.more_portal).isVisible());

        // Calls the popup's listener as a tap would; Settings adds PreferencesFragment to the
        // activity under that tag.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.more_settings));
        LaunchApp.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PreferencesFragment") instanceof PreferencesFragment);
    }

    @Test
    public void callingANumberFromTheMainScreenGoesThroughTheCore() throws Exception {
        loggedIn(CC, "no", CONTACTS, "no", VOICEMAIL, "no", CHAT, "no", HISTORY, "yes");
        launch();
        assertNotNull(CoreManager.getCore());

        // After idle, the core holds one call whose remote username is the dialled number.
        main.callNumber("1002", "Bob Brown");
        LaunchApp.idle();
        assertEquals(1, CoreManager.getCore().getCallsNb());
        assertEquals("1002", CoreManager.getCore().getCalls()[0].getRemoteAddress().getUsername());
        // Ends the call so it does not stay open in the core.
        CoreManager.getCore().getCalls()[0].terminate();
    }
}
