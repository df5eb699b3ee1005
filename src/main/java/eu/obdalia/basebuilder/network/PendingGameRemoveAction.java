/*
 * Removes the pending game with the given id by sending that id as "i" to pendinggame_remove.php.
 * The outcome is reported through the message that BBBaseAction builds.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingGameRemoveAction extends BBBaseAction {
   int gameId;

    public PendingGameRemoveAction(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId);
    }

    @Override
    public CharSequence getText() {
        return "Remove a pending game";
    }

    @Override
    public String getUrlPart() {
        return "pendinggame_remove.php";
    }
}
