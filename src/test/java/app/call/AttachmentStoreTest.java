/*
 * Adds the same attachment and the same Uri twice each, then checks the store. The attachment list
 * must hold one entry, lookup by Uri must match only the stored Uri, and one removal must clear a
 * pending Uri.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MMS retry store: each list keeps an item once, and attachments are found by their Uri. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentStoreTest {

    @Test
    public void keepsEachItemOnceAndFindsAttachmentsByUri() {
        AttachmentStore store = new AttachmentStore();
        Uri uri = Uri.parse("content://media/external/images/1");
        // The last argument is the Uri that hasAttachmentWithUri matches on.
        Attachment attachment = new Attachment("/sdcard/a.jpg", "image/jpeg", "a", "10", null, "jpg", uri);

        store.addAttachment(attachment);
        store.addAttachment(attachment);
        store.addPendingUri(uri);
        store.addPendingUri(uri);

        // Two adds of the same object give one entry.
        assertEquals(1, store.getAttachments().size());
        assertTrue(store.hasAttachmentWithUri(uri));
        assertFalse(store.hasAttachmentWithUri(Uri.parse("content://media/external/images/2")));
        assertTrue(store.isPending(uri));
        // One removal clears the Uri although it was added twice, which holds only if the pending
        // list kept it once.
        store.removePendingUri(uri);
        assertFalse(store.isPending(uri));
    }
}
