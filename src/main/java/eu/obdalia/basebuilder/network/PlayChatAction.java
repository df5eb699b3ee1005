/*
 * Posts a chat message inside a game through play_chat.php, sending the game id as "i" and the
 * text as "m". Its display text matches ChatAddAction's, so both report as "Add chat message".
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayChatAction extends BBBaseAction {
    int gameId;
    String message;

    public PlayChatAction(GameLite game, String message) {
        gameId = game.getId();
        this.message = message;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("m", message);
    }

    @Override
    public CharSequence getText() {
        return "Add chat message";
    }

    @Override
    public String getUrlPart() {
        return "play_chat.php";
    }
}
