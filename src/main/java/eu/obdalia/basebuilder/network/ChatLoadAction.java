/*
 * Requests chat messages from chat_load.php, sending only "i", the id of the last message the
 * client holds. The reply is handled by BBNetwork like any other action's.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLoadAction extends BBBaseAction {
    int lastMessageId;

    public ChatLoadAction(int lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("i", lastMessageId);
    }

    @Override
    public CharSequence getText() {
        return "Load chat messages";
    }

    @Override
    public String getUrlPart() {
        return "chat_load.php";
    }
}
