/*
 * Callback a participant row uses to ask its host to remove that contact.
 */
package app.call;

import app.calls.Contact;

/**
 * Told when the remove button of a group-chat participant row is pressed.
 */
public interface ParticipantActionListener {
    void onRemoveParticipant(Contact contact);
}
