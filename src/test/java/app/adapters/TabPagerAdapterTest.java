/*
 * Each test writes a UI config JSON into SecurePrefs, then collects the class of the fragment the
 * adapter creates at every position. setUp installs the keystore provider that SecurePrefs needs,
 * sets a fresh UserSession with a call-center agent scope, and builds the adapter on a Robolectric
 * FragmentActivity. The expected lists show that a hidden section drops out and later pages move
 * up, that a plain Fragment always comes last, and that the dialer appears only when every section
 * is off.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.auth.SecurePrefs;
import app.calls.UserSession;
import app.contactcenter.ContactCenterFragment;
import app.voicemail.CallHistoryFragment;
import app.voicemail.ContactFragment;
import app.voicemail.DialerFragment;
import app.voicemail.VoicemailFragment;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Which pages a UI config enables, and that each page sits under its tab: the tab bar orders
 * contact center, contacts, voicemail, chat, history, then More (a blank page).
 */
@RunWith(RobolectricTestRunner.class)
public class TabPagerAdapterTest {

    private TabPagerAdapter adapter;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        UserSession.instance = new UserSession();
        // The agent scope is set in every test, so where the contact-center page is missing, the
        // config alone removed it.
        UserSession.instance.userScope = "Call Center Agent";
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        adapter = new TabPagerAdapter(host.getSupportFragmentManager(), host.getLifecycle());
    }

    /**
     * Writes the five section flags, in this argument order, as config values. The adapter is
     * built before this runs, yet its pages follow these values, so this must run before pages().
     */
    private static void sections(String cc, String contacts, String voicemail, String chat, String history) {
        SecurePrefs.saveUiConfigs("[{\"config_name\":\"MOBILE_ANDROID_CALL_CENTER_ENABLED\",\"config_value\":\"" + cc + "\"},"
                + "{\"config_name\":\"MOBILE_ANDROID_SHOW_CONTACTS\",\"config_value\":\"" + contacts + "\"},"
                + "{\"config_name\":\"MOBILE_ANDROID_SHOW_VOICEMAIL\",\"config_value\":\"" + voicemail + "\"},"
                + "{\"config_name\":\"MOBILE_ANDROID_CHAT_ENABLED\",\"config_value\":\"" + chat + "\"},"
                + "{\"config_name\":\"MOBILE_ANDROID_SHOW_CALLHISTORY\",\"config_value\":\"" + history + "\"}]",
                RuntimeEnvironment.getApplication());
    }

    private List<Class<?>> pages() {
        List<Class<?>> classes = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only the class of each created fragment is compared; none is added to the host.
            classes.add(adapter.createFragment(i).getClass());
        }
        return classes;
    }

    @Test
    public void everySectionOnGivesAllPagesInTabOrder() {
        sections("yes", "yes", "yes", "yes", "yes");
        assertEquals(Arrays.asList(ContactCenterFragment.class, ContactFragment.class, VoicemailFragment.class,
                ChatAndSMSFragment.class, CallHistoryFragment.class, Fragment.class), pages());
    }

    @Test
    public void withChatOffTheVoicemailTabShowsVoicemail() {
        // With contact center and chat off, four pages remain: contacts, voicemail, history, then
        // More.
        sections("no", "yes", "yes", "no", "yes");
        assertEquals(Arrays.asList(ContactFragment.class, VoicemailFragment.class, CallHistoryFragment.class,
                Fragment.class), pages());
    }

    @Test
    public void withVoicemailOffChatAndHistoryMoveUp() {
        // Contacts and voicemail off as well: chat and history take the first two positions.
        sections("no", "no", "no", "yes", "yes");
        assertEquals(Arrays.asList(ChatAndSMSFragment.class, CallHistoryFragment.class, Fragment.class), pages());
    }

    @Test
    public void nothingOnLeavesTheDialerAndMore() {
        // With every section off, the dialer becomes the only content page, ahead of More.
        sections("no", "no", "no", "no", "no");
        assertEquals(Arrays.asList(DialerFragment.class, Fragment.class), pages());
    }
}
