/*
 * Drives the call history, contacts and voicemail tabs of the launched main activity against the
 * REST stub. setUp starts the stub and clears the static core and session. It also resets each
 * list fragment's static load state and nulls their static instances, so each test's launcher
 * builds fresh lists that load again. open writes the signed-in state with only the named sections
 * on, then launches. Loads finish off the test thread, so assertions poll with
 * LaunchApp.waitUntil, and server-side effects are read back from the stub with the signed-in
 * user's token.
 */
package app.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ContactAdapter;
import app.api.ApiManager;
import app.callhistory.DetailScreensTest;
import app.calls.CallRecord;
import app.calls.Contact;
import app.calls.UserSession;
import app.calls.Voicemail;
import app.core.CoreManager;
import app.tabs.MainTabFragment;

import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;
import com.yokonetworks.yokomobile.Screenshots;
import com.yokonetworks.yokomobile.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.api.ApiStubServer;

/**
 * The list tabs' jobs through the launcher, after a login of 1001@demo.example (the licence check
 * stays in force; the test starts behind it by writing what the login leaves): the call history
 * loaded from the REST stand-in and a call back from it, the contacts list with search and sort,
 * and the voicemail list playing, forwarding, saving and deleting messages on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Config keys that open switches to yes only when named, and to no otherwise.
     */
    private static final String CONTACTS = "MOBILE_ANDROID_SHOW_CONTACTS", VOICEMAIL = "MOBILE_ANDROID_SHOW_VOICEMAIL",
            HISTORY = "MOBILE_ANDROID_SHOW_CALLHISTORY";

    private Application app;
    private ApiStubServer api;
    private LinphoneActivity main;

    @Before
    public void setUp() throws Exception {
        // Set before any spinner is built, because the contacts test's setSelection relies on the
        // listener actually running.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a device calls the listener on layout
        api = LaunchApp.startHost();
        app = RuntimeEnvironment.getApplication();
        CoreManager.destroy();
        UserSession.instance = new UserSession();
        // Each list keeps its load progress in static state, which would otherwise carry one
        // test's paging into the next.
        CallHistoryFragment.resetState();
        ContactFragment.resetLoadState();
        VoicemailFragment.resetLoadStates();
        // The tabs reuse the last instance of each list; an earlier test's activity still holds it.
        CallHistoryFragment.instance = null;
        // These two tabs keep their instance field out of reach, so it is cleared by reflection;
        // CallHistoryFragment's is assigned directly above.
        for (Class<?> tab : new Class<?>[]{ContactFragment.class, VoicemailFragment.class}) {
            Field instance = tab.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        if (CoreManager.getCore() != null) {
            for (org.linphone.core.Call call : CoreManager.getCore().getCalls()) {
                call.terminate();
            }
        }
        LaunchApp.closeAll(); // one main screen per process on a device
    }

    @Test
    public void callHistoryLoadsFromTheStandInAndCallsBack() throws Exception {
        open(HISTORY);
        CallHistoryFragment history = CallHistoryFragment.instance;
        assertNotNull(history);
        // Six records is the least the stub's first page must yield before the per-type adapters
        // are read.
        assertTrue(LaunchApp.waitUntil(() -> history.allAdapter.getItemCount() >= 6, 20000));

        assertTrue(numbers(history.missedAdapter.getCalls()).contains("1003")); // never answered
        assertTrue(numbers(history.missedAdapter.getCalls()).contains("1002")); // went to voicemail
        assertTrue(numbers(history.outgoingAdapter.getCalls()).contains("15551234567"));
        assertFalse(numbers(history.outgoingAdapter.getCalls()).contains("1003"));
        assertTrue(LaunchApp.waitUntil(() -> "Support".equals(history.resolveQueueName("5000@demo.example")), 15000));
        assertTrue(LaunchApp.waitUntil(() -> Screenshots.visibleTexts(main).contains("Carol Clark"), 5000));
        int shown = history.allAdapter.getItemCount(); // a cleared search shows the loaded calls again
        history.allAdapter.getFilter().filter("1003");
        // Filtering runs asynchronously, so both the narrowing and the restore are polled.
        assertTrue(LaunchApp.waitUntil(() -> history.allAdapter.getItemCount() < shown, 5000));
        history.allAdapter.getFilter().filter("");
        assertTrue(LaunchApp.waitUntil(() -> history.allAdapter.getItemCount() == shown, 5000));

        RecyclerView list = history.getView().findViewById(R.id.call_history_data_view);
        View row = list.getChildAt(0);
        // The first visible child is mapped through its adapter position to the record whose
        // number the call must dial.
        CallRecord first = history.allAdapter.getCalls().get(list.getChildAdapterPosition(row));
        row.findViewById(R.id.call_history_call_button).performClick();
        LaunchApp.idle();
        assertEquals(1, CoreManager.getCore().getCallsNb());
        assertEquals(first.number, CoreManager.getCore().getCalls()[0].getRemoteAddress().getUsername());
    }

    @Test
    public void callHistoryPagesToTheEnd() throws Exception {
        open(HISTORY);
        CallHistoryFragment history = CallHistoryFragment.instance;
        // The first page holds exactly 20 records.
        assertTrue(LaunchApp.waitUntil(() -> history.allAdapter.getItemCount() == 20, 20000));
        RecyclerView list = history.getView().findViewById(R.id.call_history_data_view);
        assertTrue(LaunchApp.waitUntil(() -> {
            // Scrolling far past the end requests the next page on each poll, until 27 records
            // load: 20 and then 7.
            list.scrollBy(0, 100000);
            return history.allAdapter.getItemCount() == 27; // all of 1001's records on the stand-in
        }, 20000));
    }

    @Test
    public void contactsListLoadsSearchesAndSorts() throws Exception {
        open(CONTACTS);
        ContactFragment contacts = ContactFragment.getInstance();
        assertTrue(LaunchApp.waitUntil(() -> contacts.allContacts.size() >= 6, 20000));
        ContactAdapter adapter = (ContactAdapter) contacts.contactsList.getAdapter();
        // Waits until every loaded contact is in the adapter, so the search counts below start
        // from the full list.
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == contacts.allContacts.size(), 5000));
        assertTrue(Screenshots.visibleTexts(main).toString(), LaunchApp.waitUntil(
                () -> Screenshots.visibleTexts(main).contains("Bob Brown"), 5000));

        SearchView search = (SearchView) MainTabFragment.toolMenu.findItem(R.id.action_bar_search).getActionView();
        search.setQuery("222-0002", false); // Eve Evans' work number, as shown
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 1, 5000));
        assertEquals("Evans", adapter.getContact(0).getLastName());
        search.setQuery("", false);
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == contacts.allContacts.size(), 5000));

        contacts.onOptionsItemSelected(MainTabFragment.toolMenu.findItem(R.id.sort_last_name)); // first tap: Z to A
        // Waits until the first two names are out of A-to-Z order, then checks that the whole list
        // runs Z to A.
        assertTrue(LaunchApp.waitUntil(() -> lastNames(adapter).get(0).compareToIgnoreCase(lastNames(adapter).get(1)) > 0, 5000));
        assertTrue(lastNames(adapter).toString(), sorted(lastNames(adapter), false));
        contacts.onOptionsItemSelected(MainTabFragment.toolMenu.findItem(R.id.sort_last_name)); // A to Z
        assertTrue(LaunchApp.waitUntil(() -> sorted(lastNames(adapter), true), 5000));

        // The phone list without READ_CONTACTS: the empty text explains it, and all of "privacy settings" is the link.
        ((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(4);
        LaunchApp.idle();
        assertEquals(4, ContactFragment.contactType);
        CharSequence message = ((TextView) contacts.getView().findViewById(R.id.contact_empty_text)).getText();
        ClickableSpan[] link = ((Spanned) message).getSpans(0, message.length(), ClickableSpan.class);
        // The first clickable span must cover exactly the privacy settings string, no more and no
        // less.
        assertEquals(app.getString(R.string.privacy_settings),
                message.subSequence(((Spanned) message).getSpanStart(link[0]), ((Spanned) message).getSpanEnd(link[0])).toString());
    }

    @Test
    public void contactDeletedFromItsDetails() throws Exception {
        open(CONTACTS);
        openContact("Diaz"); // one of 1001's own contacts
        DetailScreensTest.row(main.findViewById(R.id.fragment_container), app.getString(R.string.delete_contact)).performClick();
        LaunchApp.idle();
        // The delete is confirmed through the dialog's accept view before anything is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        // Passes only when the row is gone locally and the stub's contact list no longer names
        // Diaz.
        assertTrue(LaunchApp.waitUntil(() -> contactRow("Diaz") == null && !SignedIn.rest(ApiManager.accessToken,
                "object=contact&action=read&user=1001&domain=demo.example").contains("Diaz"), 15000));
        assertFalse(main.isFinishing());
        // After deleting, the activity stays open and the container returns to the tab screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainTabFragment);
    }

    @Test
    public void contactNumberDialsFromItsDetails() throws Exception {
        open(CONTACTS);
        openContact("Brown"); // Bob, extension 1002
        DetailScreensTest.row(main.findViewById(R.id.fragment_container), "1002").performClick();
        LaunchApp.idle();
        assertEquals(1, CoreManager.getCore().getCallsNb());
        assertEquals("1002", CoreManager.getCore().getCalls()[0].getRemoteAddress().getUsername());
    }

    @Test
    public void voicemailListPlaysForwardsSavesAndDeletes() throws Exception {
        open(CONTACTS, VOICEMAIL);
        // With only contacts and voicemail enabled, the voicemail tab is expected at index 1.
        MainTabFragment.tabLayout.getTabAt(1).select();
        // Advancing the clock by a second runs the delayed work the tab change posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        VoicemailFragment voicemails = VoicemailFragment.getInstance();
        assertTrue(LaunchApp.waitUntil(() -> find(voicemails, "11") != null && find(voicemails, "12") != null, 20000));
        // The forward dialog's picker draws from the server contacts, so they must be loaded
        // first.
        assertTrue(LaunchApp.waitUntil(() -> ContactFragment.getInstance().serverContacts.size() > 0, 20000));

        // Play: the row opens its player, which streams the message's URL.
        Voicemail bob = find(voicemails, "11");
        // Registers an 18000 ms duration for the message's URL with no preparation delay, so the
        // player reports 0:18.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bob.vmailUrl), new ShadowMediaPlayer.MediaInfo(18000, 0));
        View row = row(voicemails, bob);
        row.performClick();
        LaunchApp.idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.voicemailExpandedLayout).getVisibility());
        assertTrue(LaunchApp.waitUntil(() -> voicemails.playerPrepared, 5000));
        assertEquals("0:18", ((TextView) row.findViewById(R.id.voicemailTotalTime)).getText().toString());
        row.findViewById(R.id.voicemailPlayButton).performClick();
        LaunchApp.idle();
        assertTrue(voicemails.playbackStarted);
        // Playback is stopped before forwarding, so the player does not run on into the later
        // steps.
        voicemails.stopPlayback();

        // Forward to Bob: pick his row in the dialog, then Forward.
        row.findViewById(R.id.voicemailForward).performClick();
        LaunchApp.idle();
        AlertDialog forward = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView picker = forward.findViewById(R.id.contact_data_forward_voicemail);
        ContactAdapter pickerAdapter = (ContactAdapter) picker.getAdapter();
        View bobRow = null;
        // Only rows laid out on screen are searched, and the last matching one wins, so the 1002
        // row must be visible in the dialog.
        for (int i = 0; i < picker.getChildCount(); i++) {
            Contact c = pickerAdapter.getContact(picker.getChildAdapterPosition(picker.getChildAt(i)));
            if (c != null && "1002".equals(c.getExtension())) {
                bobRow = picker.getChildAt(i);
            }
        }
        assertNotNull(bobRow);
        bobRow.performClick();
        forward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        assertFalse(forward.isShowing());
        // A token for 1002 lets the test read that mailbox for the forwarded copy.
        String bobToken = SignedIn.token("1002%40demo.example", "bob-1002");
        assertTrue(LaunchApp.waitUntil(() -> SignedIn.rest(bobToken, "object=voicemail&action=read&type=vmail/new&user=1002&domain=demo.example")
                .contains("call me back about the report"), 15000));

        // Save: the message moves to the saved folder, here and on the stand-in.
        row.findViewById(R.id.voicemailSave).performClick();
        LaunchApp.idle();
        assertTrue(LaunchApp.waitUntil(() -> folder("vmail/save").contains("\"index\":\"11\""), 15000));
        // Besides the stub, the local saved list must now hold the same Voicemail object.
        assertTrue(LaunchApp.waitUntil(() -> voicemails.savedAdapter.getVoicemails().contains(bob), 15000));

        // Delete (confirmed): the message moves to the trash.
        Voicemail wireless = find(voicemails, "12");
        row(voicemails, wireless).findViewById(R.id.voicemailDelete).performClick();
        LaunchApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        assertTrue(LaunchApp.waitUntil(() -> folder("trash").contains("\"index\":\"12\""), 15000));
        // Moved, not copied: index 12 must be gone from the new folder once it shows in the trash.
        assertFalse(folder("vmail/new").contains("\"index\":\"12\""));
    }

    // ---------------------------------------------------------------- helpers

    /** The state a password login of 1001@demo.example leaves, with only these sections on; opens the launcher. */
    private void open(String... sections) throws Exception {
        List<String> config = new ArrayList<>();
        // For each of the five keys, adds the name and then yes or no. For example, open(HISTORY)
        // gives no, no, no, no, yes in the order listed.
        for (String name : new String[]{"MOBILE_ANDROID_CALL_CENTER_ENABLED", CONTACTS, VOICEMAIL, "MOBILE_ANDROID_CHAT_ENABLED", HISTORY}) {
            config.add(name);
            config.add(List.of(sections).contains(name) ? "yes" : "no");
        }
        SignedIn.as1001(config.toArray(new String[0]));
        main = (LinphoneActivity) LaunchApp.launchLauncher();
    }

    /** Taps the row of the contact with this last name in the contacts list. */
    private void openContact(String lastName) throws Exception {
        // The contacts load asynchronously, so the test waits for the row before tapping it.
        assertTrue(LaunchApp.waitUntil(() -> contactRow(lastName) != null, 20000));
        contactRow(lastName).performClick();
        LaunchApp.idle();
    }

    /** The contacts list's row of the contact with this last name, or null. */
    private View contactRow(String lastName) {
        RecyclerView list = ContactFragment.getInstance().contactsList;
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (lastName.equals(adapter.getContact(i).getLastName())) {
                // Scrolls the row into view and idles so a view holder exists for that position;
                // without this, findViewHolderForAdapterPosition could return null.
                list.scrollToPosition(i);
                LaunchApp.idle();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    private static List<String> numbers(List<CallRecord> calls) {
        List<String> numbers = new ArrayList<>();
        for (CallRecord call : calls) {
            numbers.add(call.number);
        }
        return numbers;
    }

    private static List<String> lastNames(ContactAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Contact contact : adapter.getCurrentList()) {
            // Favourites are left out, so the sort checks cover only the other contacts.
            if (!contact.favorite) {
                names.add(contact.getLastName());
            }
        }
        return names;
    }

    private static boolean sorted(List<String> names, boolean ascending) {
        for (int i = 1; i < names.size(); i++) {
            int order = names.get(i - 1).compareToIgnoreCase(names.get(i));
            // A single pair out of the requested order fails the check. For example, Zed then Able
            // fails ascending, because their compare result is above zero.
            if (ascending ? order > 0 : order < 0) {
                return false;
            }
        }
        // Fewer than two names returns false, so an empty or single-entry list never counts as
        // sorted.
        return names.size() > 1;
    }

    /** The voicemail with this index in the list on screen, or null. */
    private static Voicemail find(VoicemailFragment fragment, String index) {
        // Only the new-messages adapter is searched; a saved message is not found here.
        for (Voicemail v : fragment.newAdapter.getVoicemails()) {
            if (index.equals(v.index)) {
                return v;
            }
        }
        return null;
    }

    private static View row(VoicemailFragment fragment, Voicemail voicemail) {
        RecyclerView list = fragment.getView().findViewById(R.id.voicemail_data_view);
        // A voicemail missing from the adapter gives index -1, so the holder is null and the
        // assertion names its index.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(fragment.newAdapter.getVoicemails().indexOf(voicemail));
        assertNotNull("no row for " + voicemail.index, holder);
        return holder.itemView;
    }

    /** A folder of 1001's mailbox as the stand-in lists it. */
    private String folder(String type) {
        // Uses the signed-in user's current access token, so the folder is read as 1001 sees it.
        return SignedIn.rest(ApiManager.accessToken, "object=voicemail&action=read&user=1001&domain=demo.example&type=" + type);
    }
}
