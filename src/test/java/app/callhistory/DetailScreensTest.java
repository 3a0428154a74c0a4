/*
 * Drives the main activity's detail screens against the REST stub started by LaunchApp.startHost,
 * after SignedIn.as1001 writes a signed-in state with chat and call history on and the other
 * sections off. setUp clears the static core and session, and nulls each tab page's static
 * instance by reflection so the launched activity builds fresh pages. Each test opens a screen
 * through an activity method or a fragment transaction, then idles the main looper. It then checks
 * visible texts, started intents, calls placed in the core, or what the stub returns over REST.
 * tearDown ends any calls left in the core and closes the activity.
 */
package app.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiManager;
import app.call.CallFixture;
import app.call.ContactComparator;
import app.call.MessageRepository;
import app.calls.Account;
import app.calls.CallRecord;
import app.calls.Contact;
import app.calls.OrganizationContact;
import app.calls.UserSession;
import app.calls.Voicemail;
import app.core.CoreManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;
import com.yokonetworks.yokomobile.Screenshots;
import com.yokonetworks.yokomobile.SignedIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.api.ApiStubServer;

/**
 * The detail screens' jobs, driven from the main screen after a login of 1001@demo.example (the
 * licence check stays in force; the test starts behind it by writing what the login leaves): a
 * contact's details (sheet and page), a voicemail's details, a call record's details, a
 * conversation whose sent message the REST stand-in stores and lists; then rules
 * and error paths those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * Session id of the conversation with extension 1002. The chat tests use it to open the
     * screen, to query the stub, and as push data, and they wait for at least three stored
     * messages in it.
     */
    private static final String BOB_CHAT = "5d1c0e6a9b2f4e7d8a3c1b0f6e9d2a41";

    private Application app;
    private ApiStubServer api;
    private LinphoneActivity main;

    @Before
    public void setUp() throws Exception {
        api = LaunchApp.startHost();
        app = RuntimeEnvironment.getApplication();
        // The core and session live in static fields, so anything an earlier test in the same
        // process left there is dropped before signing in again.
        CoreManager.destroy();
        UserSession.instance = new UserSession();
        // Arguments come in name/value pairs; with contacts and voicemail off, the main screen
        // shows history and chat.
        SignedIn.as1001("MOBILE_ANDROID_CALL_CENTER_ENABLED", "no", "MOBILE_ANDROID_SHOW_CONTACTS", "no",
                "MOBILE_ANDROID_SHOW_VOICEMAIL", "no", "MOBILE_ANDROID_CHAT_ENABLED", "yes", "MOBILE_ANDROID_SHOW_CALLHISTORY", "yes");
        forgetTabPages();
        main = (LinphoneActivity) LaunchApp.launchLauncher();
    }

    /** Each test's main screen builds its own tab pages (the pages keep their last instance). */
    private static void forgetTabPages() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and setUp fails.
        for (Class<?> page : new Class<?>[]{app.voicemail.CallHistoryFragment.class, app.voicemail.ContactFragment.class,
                app.voicemail.VoicemailFragment.class, app.contactcenter.ContactCenterFragment.class,
                com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment.class}) {
            Field instance = page.getDeclaredField("instance");
            // setAccessible lets the field be reached even when the page keeps it private; set
            // with a null target writes the static field.
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        if (CoreManager.getCore() != null) {
            // Calls placed by a test are ended here, so the next test's call counts start from an
            // empty core.
            for (org.linphone.core.Call call : CoreManager.getCore().getCalls()) {
                call.terminate();
            }
        }
        LaunchApp.closeAll(); // one main screen per process on a device
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void contactDetailsShowTheRowsAndActOnThem() throws Exception {
        // The last argument holds an extra number as label:number; the assertion below expects the
        // label and the number as separate texts.
        OrganizationContact dan = new OrganizationContact("Dan", "Diaz", "15552220001", "", "", "0",
                "dan@mail.example", "Diaz Plumbing", "Owner", "", "", "", "Pager:5550100;");
        main.openContact(dan);
        LaunchApp.idle();
        // A second idle pass runs work posted during the first one, before the screen is read.
        LaunchApp.idle();

        List<String> texts = Screenshots.visibleTexts(main);
        // The stored number 15552220001 is expected on screen as (555) 222-0001, with the leading
        // 1 dropped and the digits grouped.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("(555) 222-0001",
                app.getString(R.string.work_number), "5550100", "Pager", "dan@mail.example", "Diaz Plumbing", "Owner")));

        Intent mail = clickRowAndGetIntent("dan@mail.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("dan@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void contactDetailsPageKeepsExtraNumbersAndCallsANumber() throws Exception {
        OrganizationContact dan = new OrganizationContact("Dan", "Diaz", "15552220001", "", "", "0",
                "", "", "", "", "", "", "Pager:5550100;");
        Bundle args = new Bundle();
        args.putBoolean("is_phone_contact", true);
        args.putSerializable("contact", dan);
        // The details page is built directly here, not through openContact, with is_phone_contact
        // set and the contact passed as a Serializable argument.
        ContactDetailsFragment2 page = new ContactDetailsFragment2();
        page.setArguments(args);
        // commitNow attaches the page synchronously, so its view exists when the looper is idled.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commitNow();
        LaunchApp.idle();
        LaunchApp.idle();

        List<String> texts = Screenshots.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("(555) 222-0001", "5550100", "Pager")));

        // row returns the clickable ancestor of the number's text, so the click hits the row's
        // listener.
        row(page.getView(), "(555) 222-0001").performClick();
        LaunchApp.idle();
        assertEquals(1, CoreManager.getCore().getCallsNb());
        // The dialled username is 5552220001, which is the stored 15552220001 without its leading
        // 1.
        assertEquals("5552220001", CoreManager.getCore().getCalls()[0].getRemoteAddress().getUsername());
    }

    @Test
    public void favouritingADirectoryColleagueLastsAfterAPull() throws Exception {
        // Contacts must be loaded first so fromAddress can return the directory entry for 1003.
        loadPlatformContacts();
        Account carol = Account.fromAddress("1003");
        main.openContact(carol);
        LaunchApp.idle();
        main.findViewById(R.id.contact_details_fab).performClick();
        LaunchApp.idle();
        // Each poll reloads contacts from the stub. It passes only when favourites hold a
        // different object with extension 1003, that is, one read back from the server and not the
        // instance tapped.
        assertTrue(LaunchApp.waitUntil(() -> { // a pull reads her anew
            Account.getContactLoader().loadContacts(app, false);
            return Account.favorites.stream().anyMatch(c -> c != carol && "1003".equals(c.getExtension()));
        }, 15000));
    }

    @Test
    public void voicemailDetailsShowTheMessageAndForwardIt() throws Exception {
        loadPlatformContacts();
        // The duration argument 18 is seconds, and the screen is expected to show it as 0:18.
        Voicemail vm = new Voicemail("Bob Brown", "2024-05-06 10:00:00", "18", "https://localhost/vm/11.wav",
                "1002", "Hi Alice, call me back about the report.", "11", false, "vmail/new");
        Bundle args = new Bundle();
        args.putSerializable("voicemail", vm);
        main.showVoicemailDetails(args);
        LaunchApp.idle();

        List<String> texts = Screenshots.visibleTexts(main);
        // The call label is expected to use only the first word of the caller's name.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bob Brown", "0:18",
                "Hi Alice, call me back about the report.", app.getString(R.string.call) + " Bob")));

        VoicemailDetailsFragment details = (VoicemailDetailsFragment) current();
        details.getView().findViewById(R.id.voicemail_details_forward_layout).performClick();
        LaunchApp.idle();
        AlertDialog forward = (AlertDialog) ShadowDialog.getLatestDialog();
        // onEvent delivers the picked contact the way a tap in the dialog's list would, before
        // Forward is pressed.
        details.onEvent(Account.fromAddress("1003")); // the contact row the user taps
        forward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        // The dialog closes only once the forward was accepted; the test with no contact picked
        // shows it staying open.
        assertFalse(forward.isShowing());

        // A separate token for 1003 lets the test read that mailbox and find the forwarded message
        // there.
        String carol = SignedIn.token("1003%40demo.example", "carol-1003");
        assertTrue(LaunchApp.waitUntil(() -> SignedIn.rest(carol, "object=voicemail&action=read&type=vmail/new&user=1003&domain=demo.example")
                .contains("call me back about the report"), 15000));
    }

    @Test
    public void callRecordDetailsShowTheCallAndCallBack() throws Exception {
        loadPlatformContacts();
        // The queue fields make the screen show a via line for the queue's display name, Support,
        // and 1002 matches a loaded contact.
        CallRecord record = new CallRecord(125, "2024-05-06 10:00:00", 0, "1002", "Bob Brown", false,
                "queue", "demo.example", "support", "Support", "demo.example", "demo.example");
        Bundle args = new Bundle();
        args.putSerializable("call_history", record);
        main.showCallHistoryDetails(args, null);
        LaunchApp.idle();

        List<String> texts = Screenshots.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("Bob Brown"));
        // The via line is expected with two leading spaces, exactly as the view sets it.
        assertTrue(texts.toString(), texts.contains("  " + app.getString(R.string.via) + " Support"));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.view_contact_information))); // found by number
        assertFalse(texts.toString(), texts.contains(app.getString(R.string.add_as_new_contact)));

        // The call row's label is the call string followed by the full name, not the first name
        // used on the voicemail screen.
        row(current().getView(), app.getString(R.string.call) + " Bob Brown").performClick();
        LaunchApp.idle();
        assertEquals("1002", CoreManager.getCore().getCalls()[0].getRemoteAddress().getUsername());
    }

    @Test
    public void conversationSendsAMessageThatTheServerStoresAndLists() throws Exception {
        main.openChat("1002", null, BOB_CHAT);
        // Messages load asynchronously into the static MessageRepository list, so the test waits
        // before reading the adapter.
        assertTrue("messages not loaded", LaunchApp.waitUntil(() -> MessageRepository.messages.size() >= 3, 15000));
        RecyclerView list = current().getView().findViewById(R.id.list);
        assertTrue(LaunchApp.waitUntil(() -> list.getAdapter().getItemCount() >= 3, 5000));
        int before = list.getAdapter().getItemCount();

        String text = "Lunch at noon? " + System.nanoTime();
        ((EditText) current().getView().findViewById(R.id.edittext_chatbox)).setText(text);
        current().getView().findViewById(R.id.button_chatbox_send).performClick();
        // The count is checked right after the click, before idling, so the row added on send is
        // seen before queued loads can replace the list.
        assertEquals(before + 1, list.getAdapter().getItemCount()); // before the screen's own loads still on the way land
        LaunchApp.idle();

        String listed = "object=message&action=read&user=1001&domain=demo.example&session_id=" + BOB_CHAT;
        // Only the 14-character fixed prefix "Lunch at noon?" is searched for in the stub's
        // listing; the exact body is checked after the repository refetches.
        assertTrue(LaunchApp.waitUntil(() -> SignedIn.rest(ApiManager.accessToken, listed).contains(text.substring(0, 14)), 15000));
        // Forces a fresh fetch of the session's messages, so the repository holds what the server
        // returns, not only the row added on send.
        MessageRepository.getInstance().fetchMessages(BOB_CHAT, 0, true);
        assertTrue(LaunchApp.waitUntil(() -> MessageRepository.messages.stream().anyMatch(m -> m.getBody().equals(text)), 15000));
    }

    @Test
    public void aPictureSentInAConversationReachesTheServerWhole() throws Exception {
        main.openChat("1002", null, BOB_CHAT);
        assertTrue("messages not loaded", LaunchApp.waitUntil(() -> MessageRepository.messages.size() >= 3, 15000));
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sent.png");
        byte[] picture = new byte[5000];
        // 5000 bytes of 'p' give a body whose final length shows at once whether any of it was
        // lost.
        Arrays.fill(picture, (byte) 'p');
        Files.write(file.toPath(), picture);
        Uri uri = FileProvider.getUriForFile(app, "com.yokonetworks.yokomobile.provider", file);
        // A provider's pipe: available() counts only what has arrived so far.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new SequenceInputStream(
                new ByteArrayInputStream(picture, 0, 100), new ByteArrayInputStream(picture, 100, picture.length - 100)));

        ((ChatDetailsFragment) current()).onMediaPicked(new InputContentInfoCompat(uri, new ClipDescription("picture", new String[]{"image/png"}), null));

        String listed = "object=message&action=read&user=1001&domain=demo.example&session_id=" + BOB_CHAT;
        // Polls until a listed message carries a remotepath, meaning the media upload finished.
        assertTrue(LaunchApp.waitUntil(() -> SignedIn.rest(ApiManager.accessToken, listed).contains("remotepath"), 15000));
        String media = new JSONArray(SignedIn.rest(ApiManager.accessToken, listed)).getJSONObject(0).getString("remotepath");
        // Every byte is the ASCII letter p, so the downloaded string's length equals the byte
        // count, 5000.
        assertEquals(picture.length, SignedIn.post(media, null, "").length());
    }

    @Test
    public void aChatPushForTheOpenConversationShowsTheMessageInIt() throws Exception {
        main.openChat("1002", null, BOB_CHAT);
        assertTrue("messages not loaded", LaunchApp.waitUntil(() -> MessageRepository.messages.size() >= 3, 15000));
        String text = "Noon works " + System.nanoTime();
        // Stores the message on the stub as 1002, with spaces sent as '+' in the form body, so a
        // refetch after the push can find it.
        SignedIn.post("https://localhost:" + api.getPort() + "/ns-api/", SignedIn.token("1002%40demo.example", "bob-1002"), "object=message&action=create"
                + "&domain=demo.example&user=1002&type=chat&destination=1001&session_id=" + BOB_CHAT + "&message=" + text.replace(' ', '+'));
        // Starts the messaging fixture, which the service is expected to need before it handles a
        // message.
        new CallFixture().startFirebase();
        // The push carries the open conversation's session id and the same text, so the open
        // screen should add it to its repository.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "chat").addData("id", "m-open").addData("session_id", BOB_CHAT).addData("timestamp", "2024-01-01 10:00:00")
                .addData("from_uid", "1002@demo.example").addData("text", text).build());
        assertTrue(LaunchApp.waitUntil(() -> MessageRepository.messages.stream().anyMatch(m -> m.getBody().equals(text)), 8000));
    }

    @Test
    public void mutingAConversationFromTheMenuSendsTheNewState() throws Exception {
        main.openChat("1002", null, BOB_CHAT);
        LaunchApp.idle();
        String session = "object=messagesession&action=read&user=1001&domain=demo.example&session_id=" + BOB_CHAT;
        main.onOptionsItemSelected(new RoboMenuItem(R.id.chat_menu_mute));
        LaunchApp.idle();
        // Reads the mute item's title after the toggle: if it now offers unmute, the first tap
        // muted the session, so the stub must report yes. The test passes whichever state the
        // session started in.
        boolean first = main.getString(R.string.chat_menu_unmute).contentEquals(menuTitleAfterToggle());
        assertTrue(LaunchApp.waitUntil(() -> SignedIn.rest(ApiManager.accessToken, session).contains("\"muted\":\"" + (first ? "yes" : "no") + "\""), 15000));
        // The second tap must flip the stored state back to the opposite of the first result.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.chat_menu_mute));
        LaunchApp.idle();
        assertTrue(LaunchApp.waitUntil(() -> SignedIn.rest(ApiManager.accessToken, session).contains("\"muted\":\"" + (first ? "no" : "yes") + "\""), 15000));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aChatOpenedFromACallIsNotOpenedAgainWhenTheScreenIsRecreated() throws Exception {
        // Closes the launcher's activity so this test builds its own, with the
        // display_chat_from_call extra in its intent.
        LaunchApp.closeAll();
        ActivityController<LinphoneActivity> screen = Robolectric.buildActivity(LinphoneActivity.class,
                new Intent(app, LinphoneActivity.class).putExtra("display_chat_from_call", "1002")).setup();
        LaunchApp.idle();
        // Opening the chat from that extra adds exactly one back stack entry.
        assertEquals(1, screen.get().getSupportFragmentManager().getBackStackEntryCount());
        // After the rebuild, the count must still be one; a second entry would mean the chat was
        // opened again from the same extra.
        screen.recreate(); // a rotation
        LaunchApp.idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getBackStackEntryCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void forwardingWithoutAPickedContactIsRefusedAndTheDialogStays() throws Exception {
        Bundle args = new Bundle();
        args.putSerializable("voicemail", new Voicemail("Bob Brown", "2024-05-06 10:00:00", "18",
                "https://localhost/vm/11.wav", "1002", "", "11", false, "vmail/new"));
        main.showVoicemailDetails(args);
        LaunchApp.idle();
        current().getView().findViewById(R.id.voicemail_details_forward_layout).performClick();
        LaunchApp.idle();
        AlertDialog forward = (AlertDialog) ShadowDialog.getLatestDialog();
        // Forward is pressed with no contact chosen, so the dialog must stay open.
        forward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        assertTrue(forward.isShowing());
    }

    @Test
    public void contactPickerListsOneEntryWhenPhoneContactsAreOn() throws Exception {
        // Phone contacts on, with a record whose external number matches no contact, reaches the
        // add-to-existing picker.
        UserSession.instance.contactsEnabled = true;
        CallRecord record = new CallRecord(5, "2024-05-06 10:00:00", 2, "15557654321", "WIRELESS CALLER", false,
                "", "", "", "", "demo.example", "demo.example");
        Bundle args = new Bundle();
        args.putSerializable("call_history", record);
        main.showCallHistoryDetails(args, null);
        LaunchApp.idle();
        row(current().getView(), app.getString(R.string.add_to_existing_contact)).performClick();
        LaunchApp.idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        Spinner spinner = sheet.findViewById(R.id.bottom_sheet_nav_spinner);
        // With only the user's own contacts available, the spinner holds a single entry.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals(app.getString(R.string.my_contacts), spinner.getAdapter().getItem(0));
    }

    @Test
    public void contactComparatorOrdersByTheChosenField() {
        OrganizationContact ann = new OrganizationContact("ann", "Zed", "", "15550000002", "", "1", "", "", "", "", "", "", "");
        OrganizationContact bob = new OrganizationContact("Bob", "Able", "", "15550000001", "", "0", "", "", "", "", "", "", "");
        List<Contact> people = new ArrayList<>(Arrays.asList(bob, ann));
        // Field 1 ascending puts "ann" before "Bob", so first names are compared without regard to
        // case. A plain case-sensitive compare would put 'B' (66) before 'a' (97).
        people.sort(new ContactComparator(1, true));
        assertEquals(Arrays.asList(ann, bob), people);
        // Field 2 ascending orders by last name: Able before Zed.
        people.sort(new ContactComparator(2, true));
        assertEquals(Arrays.asList(bob, ann), people);
        people.sort(new ContactComparator(5, false));
        assertEquals(Arrays.asList(ann, bob), people);
        // Field 6 puts ann first, the one whose sixth constructor argument is "1" against "0".
        people.sort(new ContactComparator(6, true));
        assertEquals(ann, people.get(0)); // favourite first
    }

    // ---------------------------------------------------------------- helpers

    /** The mute item's title as the menu now shows it: "unmute" while muted. */
    private CharSequence menuTitleAfterToggle() {
        // A fresh menu is inflated and then prepared, so the title reflects the screen's current
        // mute state and not a cached item.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(main);
        main.getMenuInflater().inflate(R.menu.chat_menu, menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.chat_menu_mute).getTitle();
    }

    private Fragment current() {
        // The fragment currently shown in the activity's container, or null if none is.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void loadPlatformContacts() throws Exception {
        Account.getContactLoader().loadContacts(app, false);
        // Loading is asynchronous, so the test waits until both 1002 and 1003 resolve.
        assertTrue("contacts not loaded", LaunchApp.waitUntil(
                () -> Account.fromAddress("1002") != null && Account.fromAddress("1003") != null, 15000));
    }

    /** Clicks the details row showing the text (on the page in the activity); returns the activity it started. */
    private Intent clickRowAndGetIntent(String text) {
        View found = row(main.findViewById(R.id.fragment_container), text);
        assertNotNull("no row " + text, found);
        found.performClick();
        LaunchApp.idle();
        // getNextStartedActivity returns the intent the click started and removes it from the
        // queue, so a second call would not see it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** The nearest clickable ancestor of the view showing exactly this text, or null. */
    public static View row(View view, String text) {
        // Matching uses the text's exact string form, so a number shown with different formatting
        // does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            // Walks up the parents until one has a click listener. It returns null if none does
            // before the root, even when the text was found.
            while (v != null && !v.hasOnClickListeners()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return v;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so the first matching view wins; later
            // duplicates are never returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
