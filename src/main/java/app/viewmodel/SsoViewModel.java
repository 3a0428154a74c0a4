/*
 * Plain fields that keep the single sign-on screen's state while the activity is recreated.
 * Nothing is posted or observed; the screen writes each value and reads it back. Lists and replies
 * are stored by reference, not copied.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.json.JsonResponse;

import java.util.ArrayList;

/**
 * Keeps the single sign-on choices across configuration changes: the subscriber list from the
 * token reply, the accounts shown in the list, the chosen position and whether the header account
 * is selected, and the host ID of the login screen.
 */
public class SsoViewModel extends ViewModel {
    private String hostname;
    private JsonResponse subscriberList;
    private JsonResponse selectedSubscriber;
    /**
     * Starts as an empty list, so getSubscribers never returns null before the first save.
     */
    private ArrayList<JsonResponse> subscribers = new ArrayList<>();
    /**
     * The first entry is chosen until the screen saves another position.
     */
    private int selectedPosition = 0;
    /**
     * Starts true, so the header account counts as selected until the screen says otherwise.
     */
    private boolean allSelected = true;

    public void saveHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setSubscriberList(JsonResponse subscriberList) {
        this.subscriberList = subscriberList;
    }

    public JsonResponse getSubscriberList() {
        return subscriberList;
    }

    public void setSelectedSubscriber(JsonResponse selectedSubscriber) {
        this.selectedSubscriber = selectedSubscriber;
    }

    public JsonResponse getSelectedSubscriber() {
        return selectedSubscriber;
    }

    public void setSubscribers(ArrayList<JsonResponse> subscribers) {
        this.subscribers = subscribers;
    }

    public ArrayList<JsonResponse> getSubscribers() {
        return subscribers;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public boolean isAllSelected() {
        return allSelected;
    }
}
