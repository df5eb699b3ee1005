/*
 * Posts a chat message to chat_add.php, sending the text as "m" and, as "i", the id of the last
 * message the client already holds.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAddAction extends BBBaseAction {
    String message;
    int lastMessageId;

    public ChatAddAction(String message, int lastMessageId) {
        this.message = message;
        this.lastMessageId = lastMessageId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("m", message)
                .put("i", lastMessageId);
    }

    @Override
    public CharSequence getText() {
        return "Add chat message";
    }

    @Override
    public String getUrlPart() {
        return "chat_add.php";
    }
}
