/*
 * Builds a request for stat_recent.php that carries no action data.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class StatLoadRecentAction extends BBBaseAction {

    public StatLoadRecentAction (){
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Returning null makes org.json drop the "a" key from the posted body, so only
        // identification is sent.
        return null;
    }

    @Override
    public CharSequence getText() {
        return "Load statistics";
    }

    @Override
    public String getUrlPart() {
        return "stat_recent.php";
    }

}
