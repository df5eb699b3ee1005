/*
 * Asks game_loadfinishedlist.php for the archived games, and supplies no JSON parameters because
 * toJSON returns null.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadFinishedGamesAction extends BBBaseAction {
    @Override
    public CharSequence getText() {
        return "Load archived games";
    }

    @Override
    public String getUrlPart() {
        return "game_loadfinishedlist.php";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }
}
