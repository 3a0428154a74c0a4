/*
 * Keeps a list of selected Uris, a list of pending Uris and a list of Attachment objects, each add
 * skipping a value already present. getInstance lazily creates one shared store under the class
 * lock, but the constructor is public, so other stores can also exist. Every instance method is
 * synchronized on the store, so a contains check and its add are not interleaved by other callers
 * of the same store.
 */
package app.call;

import android.net.Uri;

import java.util.ArrayList;

public class AttachmentStore {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AttachmentStore instance;

    private final ArrayList<Uri> selectedUris;
    private final ArrayList<Uri> pendingUris;
    private final ArrayList<Attachment> attachments;

    public AttachmentStore() {
        selectedUris = new ArrayList<>();
        pendingUris = new ArrayList<>();
        attachments = new ArrayList<>();
    }

    public static synchronized AttachmentStore getInstance() {
        if (instance == null) {
            instance = new AttachmentStore();
        }
        return instance;
    }

    public synchronized void addAttachment(Attachment attachment) {
        if (!attachments.contains(attachment)) {
            attachments.add(attachment);
        }
    }

    public synchronized void addPendingUri(Uri uri) {
        // Uri.equals compares string forms, so adding an equal Uri a second time changes nothing.
        if (!pendingUris.contains(uri)) {
            pendingUris.add(uri);
        }
    }

    public synchronized void addSelectedUri(Uri uri) {
        if (!selectedUris.contains(uri)) {
            selectedUris.add(uri);
        }
    }

    public synchronized ArrayList<Attachment> getAttachments() {
        // Returns the live list, not a copy, so iterating or changing it happens outside this
        // store's lock.
        return attachments;
    }

    public synchronized boolean hasAttachmentWithUri(Uri uri) {
        // Linear scan comparing each stored attachment's Uri; an empty store gives false.
        for (Attachment attachment : attachments) {
            if (attachment.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isPending(Uri uri) {
        return pendingUris.contains(uri);
    }

    public synchronized boolean isSelected(Uri uri) {
        return selectedUris.contains(uri);
    }

    public synchronized void removePendingUri(Uri uri) {
        // Removes the first equal entry; because adds skip duplicates, there is at most one.
        pendingUris.remove(uri);
    }

    public synchronized void removeSelectedUri(Uri uri) {
        selectedUris.remove(uri);
    }

    public synchronized void removeAttachment(Attachment attachment) {
        attachments.remove(attachment);
    }
}
