/*
 * Leaves the pending game with the given id by sending that id as "i" to pendinggame_leave.php.
 * The outcome is reported through the message that BBBaseAction builds.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingGameLeaveAction extends BBBaseAction {
   int gameId;

    public PendingGameLeaveAction(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId);
    }

    @Override
    public CharSequence getText() {
        return "Leave a pending game";
    }

    @Override
    public String getUrlPart() {
        return "pendinggame_leave.php";
    }
}
