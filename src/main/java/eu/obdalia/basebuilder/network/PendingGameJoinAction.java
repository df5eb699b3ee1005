/*
 * Joins the pending game whose id is sent as "i" to pendinggame_join.php, optionally with a
 * password.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingGameJoinAction extends BBBaseAction {
    int gameId;
    String password;

    public PendingGameJoinAction(int gameId, String password) {
        this.gameId = gameId;
        this.password = password;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject()
                .put("i", gameId);
        // Only a non-null password is added as "pwd". Otherwise the request carries just the game
        // id.
        if (password != null) {
            json.put("pwd", password);
        }
        return json;
    }

    @Override
    public CharSequence getText() {
        return "Join a pending game";
    }

    @Override
    public String getUrlPart() {
        return "pendinggame_join.php";
    }
}
