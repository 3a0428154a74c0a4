/*
 * Checks two rules of ChatMessage. Its media setters move a message between downloading and
 * downloaded, and changing them leaves the message still usable as a hash-map key. An event
 * message's participant text is read into a plain list of addresses.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of a chat message: its media state, event participants and identity as a map key. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    @Test
    public void mediaStateAndIdentity() {
        ChatMessage media = new ChatMessage("2024-05-01 10:00:00", "mms", "media", "1001@demo.example",
                "5551230001", "s1", "", "s1");
        HashMap<ChatMessage, Boolean> sent = new HashMap<>();
        // The message goes in as a key before any setter runs, so the lookup at the end only
        // succeeds if those setters leave equals and hashCode as they were.
        sent.put(media, false);

        media.setImage(true);
        media.setDownloading(true);
        assertFalse(media.isDownloaded());
        // Clearing the downloading flag is what makes the image count as downloaded.
        media.setDownloading(false);
        assertTrue(media.isDownloaded());
        media.setMimeType("MP4");
        assertTrue(media.isVideo());
        media.setMediaUri(Uri.parse("content://media/1"));
        media.setMediaUrl("/sdcard/x.mp4");
        assertEquals(false, sent.get(media));
    }

    @Test
    public void eventsNameTheirParticipants() {
        ChatMessage event = new ChatMessage("2024-05-01 10:00:00", "chat-participant-add", "1002", "1001@demo.example",
                "1001", "s1", "[1002@demo.example, \"1003@demo.example\"]", "7");
        // Brackets, spaces and the quotes around the second address are all stripped, leaving two
        // bare addresses.
        assertEquals(Arrays.asList("1002@demo.example", "1003@demo.example"), event.getParticipants());
        // A message built entirely from nulls yields an empty list rather than null or an
        // exception.
        assertTrue(new ChatMessage(null, null, null, null, null, null, null, null).getParticipants().isEmpty());
    }
}
