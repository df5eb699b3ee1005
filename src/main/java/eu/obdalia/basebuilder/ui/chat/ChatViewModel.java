/*
 * Bridges ChatDialog to the DataManager singleton and the BBNetwork action queue. Reads and update
 * signals come straight from DataManager. Sending and loading are queued as network actions.
 */
package eu.obdalia.basebuilder.ui.chat;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.ChatAddAction;
import eu.obdalia.basebuilder.network.ChatLoadAction;

import java.util.ArrayList;

public class ChatViewModel extends AndroidViewModel {

    DataManager dataManager = DataManager.getInstance();

    public ChatViewModel(Application application) {
        super(application);
    }

    ArrayList<BBEvent> getEvents() {
        return dataManager.getChatMessages();
    }

    void submitChatMessage(String message) {
        // The last chat message id is read at call time and sent with the text; the list reflects
        // the result only after DataManager signals an update.
        BBNetwork.getInstance(getApplication()).addAction(new ChatAddAction(message, dataManager.getLastChatMessageId()));
    }

    void loadChatMessages() {
        BBNetwork.getInstance(getApplication()).addAction(new ChatLoadAction(dataManager.getLastChatMessageId()));
    }

    LiveData<Long> getChatUpdated() {
        return dataManager.getChatMessagesUpdated();
    }

    LiveData<Long> getUsersUpdated() {
        return dataManager.getUsersUpdated();
    }
}
