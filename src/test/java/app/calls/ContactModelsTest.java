/*
 * Builds Account rows from platform JSON and OrganizationContact device contacts, then checks
 * their parsed fields. It also checks the lists and indexes Account.initContacts builds from the
 * static server and personal lists, and the lookups over them. Those collections are static, so
 * tearDown clears both classes after every test.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the contact models: reading platform rows, the lookups built on them, device contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactModelsTest {

    @After
    public void tearDown() {
        Account.clear();
        OrganizationContact.clear();
    }

    private static Account row(String json, int rank) throws Exception {
        return new Account(new JSONObject(json), rank);
    }

    @Test
    public void platformRowsAreReadAndIndexed() throws Exception {
        Account bob = row("{\"contact_id\":\"sub-1002\",\"user\":\"1002\",\"first_name\":\"Bob\",\"last_name\":\"Baker\","
                + "\"email\":\"Bob@demo.example, bob@home.example\",\"group\":\"domain\",\"presence\":\"inuse\"}", 0);
        Account eve = row("{\"contact_id\":\"c2\",\"first_name\":\"Eve\",\"last_name\":\"Evans\",\"work_phone\":\"15552220002\","
                + "\"tags\":\"ext, fav\"}", -1);
        assertEquals("1002", bob.getExtension());
        assertEquals(Arrays.asList("Bob@demo.example", "bob@home.example"), bob.getEmails());
        assertEquals(2, bob.getPresenceStatus());
        assertFalse(bob.favorite);
        assertTrue(eve.favorite && eve.isFavorite());
        assertEquals("5552220002", eve.getWorkNumber());
        assertEquals(-1, eve.getPresenceStatus());

        Account.serverContacts.add(bob);
        Account.myContacts.add(eve);
        // Merges serverContacts and myContacts into contacts, collects the favourites and fills
        // the phone, e-mail and name indexes.
        Account.initContacts();
        // Contact.equals needs a running core, so the lists are checked by identity.
        assertEquals(2, Account.contacts.size());
        assertSame(bob, Account.contacts.get(0));
        assertSame(eve, Account.favorites.get(0));
        assertEquals(1, Account.favorites.size());
        assertSame(bob, Account.phoneIndex.get("1002"));
        assertSame(bob, Account.emailIndex.get("bob@demo.example"));
        assertSame(eve, Account.nameIndex.get("eve evans"));
        // Name lookup trims, ignores case, and accepts the last name before the first.
        assertSame(eve, Account.findByName(" evans eve "));
        // Both of bob's addresses are indexed, not just the first, and the lookup ignores case.
        assertSame(bob, Account.findByEmail("BOB@HOME.EXAMPLE"));
        assertSame(eve, Account.findAccount("5552220002"));
        assertSame(bob, Account.fromAddress("1002"));
        // An extension not present in the lists gives null.
        assertNull(Account.fromAddress("1003"));

        // The lists and the indexes are emptied together.
        Account.clearContacts();
        assertTrue(Account.contacts.isEmpty() && Account.phoneIndex.isEmpty());
    }

    @Test
    public void deviceContactsKeepTheirExtraNumbers() {
        // The sixth argument "1" marks a favourite. The home number "15551230003" loses its
        // leading 1.
        OrganizationContact ann = new OrganizationContact("Ann", "Lee", "", "5551230002", "15551230003", "1",
                "ann@x.example;", "", "", "", "", "", "Pager:5550100;Fax:5550101;");
        assertTrue(ann.favorite);
        assertEquals("5551230003", ann.getHomeNumber());
        // displayName holds the extras text exactly as it was passed in.
        assertEquals("Pager:5550100;Fax:5550101;", ann.displayName);
        assertTrue(ann.websites.isEmpty());

        OrganizationContact.contacts.add(ann);
        // Numbers from the extras text, here the Fax number, are searchable alongside the regular
        // ones.
        assertSame(ann, OrganizationContact.findOrganization("5550101"));
        assertSame(ann, OrganizationContact.findOrganization("5551230002"));
        assertNull(OrganizationContact.findOrganization("5550102"));
        // The two contacts built here get different ids.
        assertFalse(ann.getId() == new OrganizationContact().getId());
    }

    @Test
    public void callDurationsAreFormatted() {
        CallRecord call = new CallRecord();
        call.setDuration(3725);
        // 3725 seconds is 1 hour 2 minutes 5 seconds. Under an hour the hours part is dropped, so
        // 65 seconds gives "1:05".
        assertEquals("1:02:05", call.formatDuration());
        call.setDuration(65);
        assertEquals("1:05", call.formatDuration());
    }
}
