/*
 * Starts the pending game with the given id by sending that id as "i" to pendinggame_start.php.
 * The result appears as the message that BBBaseAction builds.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingGameStartAction extends BBBaseAction {
    int gameId;

    public PendingGameStartAction(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId);
    }

    @Override
    public CharSequence getText() {
        return "Start a game";
    }

    @Override
    public String getUrlPart() {
        return "pendinggame_start.php";
    }
}
