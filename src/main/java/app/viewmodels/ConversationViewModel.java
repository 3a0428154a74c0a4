/*
 * Holds the chat tab's conversation list in LiveData. The list starts empty, never null, so
 * observers can draw it at once. setConversations can be called from any thread.
 */
package app.viewmodels;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import app.call.Conversation;

/**
 * Activity-scoped holder of the conversation list shown by the chat tab; fetches may deliver
 * from a worker thread, so off the main thread the value is posted.
 */
public class ConversationViewModel extends ViewModel {

    private final MutableLiveData<ArrayList<Conversation>> conversations = new MutableLiveData<>(new ArrayList<>());

    public LiveData<ArrayList<Conversation>> getConversations() {
        return conversations;
    }

    public void setConversations(ArrayList<Conversation> list) {
        // On the main thread setValue takes effect at once; elsewhere postValue hands the list to
        // the main thread, and LiveData may keep only the latest of quick posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            conversations.setValue(list);
        } else {
            conversations.postValue(list);
        }
    }
}
