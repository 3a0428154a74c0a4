/*
 * Exercises the connection list shared through the static MyConnectionService.connections. It
 * covers matching a searched number against a stored one in another format, finding a connection
 * that has no number by its call id, and clearing the list. CallFixture is started before and
 * stopped after every test, around that one shared list.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The telecom connection registry: how numbers are matched, and what a torn-down connection leaves. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    private final CallFixture fixture = new CallFixture();
    /**
     * Static and shared by every test, not a fresh list per instance.
     */
    private final ConnectionList list = MyConnectionService.connections;

    @Before
    public void setUp() {
        fixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void numbersMatchWhateverTheirFormatAndTenDigitsGetTheCountryCode() {
        CallConnection bob = new CallConnection(fixture.app, "5551234567", "Bob", "id-1");
        list.addConnection("id-1", "(555) 123-4567", bob);
        // Stored as "(555) 123-4567" and searched as the 11-digit "15551234567". The ten stored
        // digits gain the leading 1, so both sides reduce to the same number.
        assertSame(bob, list.findConnection(null, "15551234567"));
        // A call id that matches nothing does not stop the number match. "+1 555.123.4567" reduces
        // to the same digits.
        assertSame(bob, list.findConnection("another-id", "+1 555.123.4567"));
        // One digit off gives no match, so numbers are compared exactly once punctuation is
        // removed.
        assertNull(list.findConnection(null, "5551234568"));
    }

    @Test
    public void aConnectionWithoutANumberIsKeptUnderItsCallIdUntilItTearsItselfDown() {
        CallConnection bob = new CallConnection(fixture.app, "1002", "Bob", "id-1");
        CallConnection anonymous = new CallConnection(fixture.app, "", "", "id-2");
        list.addConnection("id-1", "1002", bob);
        list.addConnection("id-2", "", anonymous);
        // With an empty number, the entry can only be reached by its call id.
        assertSame(anonymous, list.findConnection("id-2", null));

        // selfDestroy takes the connection out of the list itself, leaving only bob, so the count
        // is 1.
        anonymous.selfDestroy();
        assertNull(list.findConnection("id-2", null));
        assertEquals(1, list.getCount());
    }

    @Test
    public void removingOneConnectionWhenTheCoreHasNoCallsClearsThemAll() {
        list.addConnection("id-1", "1002", new CallConnection(fixture.app, "1002", "Bob", "id-1"));
        list.addConnection("id-3", "1003", new CallConnection(fixture.app, "1003", "Carol", "id-3"));
        // With no calls in the core, removing just "id-1" empties the list entirely, so the count
        // drops from 2 to 0.
        list.removeConnection("id-1", "1002");
        assertEquals(0, list.getCount());
    }
}
