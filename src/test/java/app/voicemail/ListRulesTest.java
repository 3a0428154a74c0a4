/*
 * Checks, one at a time and without launching the app, the behaviour the list screens rely on.
 * ContactAdapter sort modes and searches, and ContactCallback's combined lists, are tested on
 * small hand-built contact lists. VoicemailAdapter's loading row and filter, and
 * VoicemailFragment's folder for each spinner type, are tested directly. A data-bound voicemail
 * row and an AnsweringRuleAdapter holder reused for a second rule are inflated against the
 * application. The adapters apply lists asynchronously, so assertions after setContacts or filter
 * wait through LaunchApp.waitUntil.
 */
package app.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import app.adapters.AnsweringRuleAdapter;
import app.adapters.ContactAdapter;
import app.adapters.VoicemailAdapter;
import app.calls.CallForwardRule;
import app.calls.Contact;
import app.calls.OrganizationContact;
import app.calls.Voicemail;
import app.viewmodel.ContactCallback;

import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;

import databinding.VoicemailItemBinding;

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
 * Rules the list jobs rest on: contact sort orders with favourites apart, the combined contact
 * lists, the voicemail list's loading row, filter and folder per spinner type, how a voicemail
 * row reads, and answering-rule rows that are reused for a rule with fewer icons.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * The Robolectric application used as context for adapters, inflation and rules.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install(); // the contact rows read the UI config from the encrypted preferences
    }

    /**
     * Builds a contact with only names, cell number and favourite flag; the flag is passed as the
     * string 1 or 0.
     */
    private static OrganizationContact contact(String first, String last, String cell, boolean favourite) {
        return new OrganizationContact(first, last, "", cell, "", favourite ? "1" : "0", "", "", "", "", "", "", "");
    }

    private static List<String> lastNames(List<Contact> contacts) {
        List<String> names = new ArrayList<>();
        for (Contact c : contacts) {
            names.add(c.getLastName());
        }
        return names;
    }

    @Test
    public void contactsSortByTheChosenModeWithFavouritesApart() throws Exception {
        ContactAdapter adapter = new ContactAdapter(new ArrayList<>(), null, false, app);
        List<Contact> list = new ArrayList<>(Arrays.asList(contact("Ann", "Young", "1", false),
                contact("Zoe", "Adams", "2", true), contact("Bea", "Moss", "3", false)));

        // With favourites apart, Adams, the only favourite, leads despite the descending order;
        // the rest then run Z to A, Young before Moss.
        adapter.setSortMode(3); // last name
        adapter.setAscending(false);
        adapter.setContacts(list, true, app);
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 3, 5000));
        assertEquals(Arrays.asList("Adams", "Young", "Moss"), lastNames(adapter.getCurrentList()));

        adapter.setSortMode(2); // first name, favourites not moved
        adapter.setAscending(true);
        // false keeps favourites in the order, so Adams sorts by its first name Zoe and comes
        // last; a copy of list is passed.
        adapter.setContacts(new ArrayList<>(list), false, app);
        // Waits on the last position because the sorted list arrives asynchronously.
        assertTrue(LaunchApp.waitUntil(() -> "Adams".equals(adapter.getCurrentList().get(2).getLastName()), 5000));
        assertEquals(Arrays.asList("Young", "Moss", "Adams"), lastNames(adapter.getCurrentList())); // Ann, Bea, Zoe
        // A position past the end returns null instead of throwing.
        assertNull(adapter.getContact(3));
    }

    @Test
    public void contactSearchStartsAgainForAnotherQueryAndClearsToTheSortedList() throws Exception {
        ContactAdapter adapter = new ContactAdapter(new ArrayList<>(), null, false, app);
        adapter.setSortMode(0); // by rank, then first name
        List<Contact> list = new ArrayList<>(Arrays.asList(contact("Zoe", "Adams", "2", false),
                contact("Ann", "Young", "1", false), contact("Bea", "Moss", "3", false)));
        // All ranks are equal, so sort mode 0 falls back to first name: Ann, Bea, Zoe.
        list.forEach(c -> c.sortRank = 0);
        adapter.setContacts(list, false, app);
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 3, 5000));

        adapter.getFilter().filter("Young");
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 1, 5000));
        // Adams is not a longer form of Young, so this query must search the full list again
        // rather than the previous result.
        adapter.getFilter().filter("Adams");
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 1 && "Adams".equals(adapter.getCurrentList().get(0).getLastName()), 5000));
        // Clearing the filter must restore the sorted full list, not the order the contacts were
        // given in.
        adapter.clearFilter(app);
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 3, 5000));
        assertEquals(Arrays.asList("Young", "Moss", "Adams"), lastNames(adapter.getCurrentList())); // Ann, Bea, Zoe
    }

    @Test
    public void combinedContactListsFollowTheirSources() {
        ContactCallback lists = new ContactCallback(app);
        Contact server = contact("Sam", "Server", "10", false), shared = contact("Sue", "Shared", "11", false),
                saved = contact("Sid", "Saved", "12", false), phone = contact("Pia", "Phone", "13", false);
        // Passed in the order server, shared, saved; the combined list below places saved before
        // shared.
        lists.updateContacts(new ArrayList<>(List.of(server)), new ArrayList<>(List.of(shared)), new ArrayList<>(List.of(saved)));
        lists.savePhoneContacts(new ArrayList<>(List.of(phone)));

        // The expected order is server, saved, shared, phone, while the residential list holds
        // only phone and saved.
        assertEquals(List.of(server, saved, shared, phone), lists.allContacts().getValue());
        assertEquals(List.of(phone, saved), lists.residentialContacts().getValue());
        lists.clearPhoneContacts();
        // Clearing phone contacts removes them from the combined list and leaves the other three
        // sources in order.
        assertEquals(List.of(server, saved, shared), lists.allContacts().getValue());
        assertEquals(0, lists.phoneContacts().getValue().size());
    }

    @Test
    public void voicemailListKeepsOneLoadingRowAndFiltersByNameOrNumber() throws Exception {
        // The adapter is built with a set-up activity as its first argument.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VoicemailAdapter adapter = new VoicemailAdapter(activity, new ArrayList<>(), null);
        adapter.setData(new ArrayList<>(Arrays.asList(
                new Voicemail("Bob Brown", "2024-05-06 10:00:00", "18", "https://localhost/vm/11", "1002", "", "11", false, "vmail/new"),
                new Voicemail("WIRELESS CALLER", "2024-05-05 09:00:00", "9", "https://localhost/vm/12", "15557654321", "", "12", false, "vmail/new"))));

        adapter.addLoadingView();
        adapter.addLoadingView();
        // Two addLoadingView calls on two voicemails give three items, so a second call adds no
        // second loading row.
        assertEquals(3, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(1));
        // Positions 1 and 2 report different view types, so the row after the voicemails is told
        // apart from them.
        assertEquals(0, adapter.getItemViewType(2));
        adapter.removeLoadingView();
        assertEquals(2, adapter.getItemCount());

        // 765 appears only in the second voicemail's number, 15557654321, so one row remains.
        adapter.getFilter().filter("765");
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 1, 5000));
        assertEquals("12", adapter.getVoicemails().get(0).index);
        // No voicemail contains 7654x, so the list becomes empty.
        adapter.getFilter().filter("7654x");
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 0, 5000));
        adapter.getFilter().filter(""); // a cleared search shows every voicemail again
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 2, 5000));
        adapter.getFilter().filter("Bob");
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 1, 5000));
        adapter.getFilter().filter("WIR"); // another query, not a longer one, searches them all
        assertTrue(LaunchApp.waitUntil(() -> adapter.getItemCount() == 1 && "12".equals(adapter.getVoicemails().get(0).index), 5000));
    }

    @Test
    public void voicemailFolderFollowsTheSpinnerType() {
        // currentType is static, so its value is saved and restored to keep other tests
        // unaffected.
        int saved = VoicemailFragment.currentType;
        String[] folders = {"vmail/new", "vmail/save", "trash"};
        for (int type = 0; type < folders.length; type++) {
            VoicemailFragment.currentType = type;
            // Type 0, 1 and 2 map to vmail/new, vmail/save and trash in that order.
            assertEquals(folders[type], VoicemailFragment.getFolderName());
        }
        VoicemailFragment.currentType = saved;
    }

    @Test
    public void voicemailRowShowsCallerLengthAndTranscription() {
        // Inflated without attaching to the parent, so the binding's root is a detached row.
        VoicemailItemBinding row = DataBindingUtil.inflate(LayoutInflater.from(app), R.layout.item_voicemail, new FrameLayout(app), false);
        // The name is empty and the duration string is 75, which drive the two fallbacks checked
        // below.
        row.setVoicemail(new Voicemail("", "2024-05-06 10:00:00", "75", "https://localhost/vm/1", "15557654321",
                "Please call back.", "1", false, "vmail/new"));
        row.executePendingBindings();

        assertEquals("(555) 765-4321", text(row.getRoot(), R.id.voicemailNameTextView)); // no name: the number
        // 75 seconds reads as one minute and 15 seconds.
        assertEquals("1:15", text(row.getRoot(), R.id.voicemailDurationTextView));
        assertEquals("Please call back.", text(row.getRoot(), R.id.voicemailTranscriptionTextView));
    }

    @Test
    public void answeringRuleRowReusedForFewerIconsHidesTheRest() {
        AnsweringRuleAdapter adapter = new AnsweringRuleAdapter(new ArrayList<>(Arrays.asList(
                rule("Screen and ring", true, false), rule("Do not disturb", false, true))));
        FrameLayout parent = new FrameLayout(app);
        // One holder is bound twice, as a recycled row would be.
        AnsweringRuleAdapter.AnsweringRuleViewHolder holder = adapter.onCreateViewHolder(parent, 0);

        // The first rule, with both icons, shows icon3 and icon2.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.icon3).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.icon2).getVisibility());
        // Rebinding to the do-not-disturb rule must hide icon2 that the first bind showed, while
        // icon3 stays visible.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.icon3).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.icon2).getVisibility());
        assertEquals("Do not disturb", text(holder.itemView, R.id.answeringRuleTitle));
    }

    /** A rule with the screen and simultaneous-ring icons, or only do-not-disturb. */
    private CallForwardRule rule(String name, boolean screenAndRing, boolean doNotDisturb) {
        // screenAndRing is passed in two argument positions and doNotDisturb in a third; the rest
        // stay fixed, with 1002 as the first number.
        return new CallForwardRule(name, 0, true, true, screenAndRing, false, false, false, false, screenAndRing,
                doNotDisturb, new String[]{"1002", "", "", "", "", ""}, new String[]{""}, false, app);
    }

    /**
     * Reads a TextView's text as a string for the assertions.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
