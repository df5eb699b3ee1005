/*
 * Asks pendinggame_loadlist.php for the pending games. No JSON parameters are supplied, because
 * toJSON returns null.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadPendingGamesAction extends BBBaseAction {
    @Override
    public CharSequence getText() {
        return "Load pending games";
    }

    @Override
    public String getUrlPart() {
        return "pendinggame_loadlist.php";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }
}
