/*
 * Builds a request that sends an order code for one building, posting the game id as "i", the
 * building id as "bi" and the given int as "ao" to play_set_action.php.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySetActionAction extends BBBaseAction implements PlayBuildingAction {

    int gameId;
    int buildingId;
    /**
     * Passed through unchanged; no range is checked here.
     */
    int action;

    public PlaySetActionAction (GameLite gameLite, Building building, int action){
        this.gameId = gameLite.getId();
        this.buildingId = building.getId();
        this.action = action;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("bi", buildingId)
                .put("ao", action);
    }

    @Override
    public boolean affectsBuilding(Building building) {
        // Compares ids only, not object identity.
        return building.getId() == buildingId;
    }

    @Override
    public CharSequence getText() {
        return "Set building orders";
    }

    @Override
    public String getUrlPart() {
        return "play_set_action.php";
    }

}
