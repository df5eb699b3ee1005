/*
 * Builds a request for one building in one game, posted to play_reset_action.php with the game id
 * under "i" and the building id under "bi".
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayResetActionAction extends BBBaseAction implements PlayBuildingAction {

    int gameId;
    int buildingId;

    public PlayResetActionAction (GameLite gameLite, Building building){
        this.gameId = gameLite.getId();
        this.buildingId = building.getId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("bi", buildingId);
    }

    @Override
    public boolean affectsBuilding(Building building) {
        // Matches by id only, so any Building object with the same id counts as affected, whether
        // or not it is the instance passed to the constructor.
        return building.getId() == buildingId;
    }

    @Override
    public CharSequence getText() {
        return "Cancel building orders";
    }

    @Override
    public String getUrlPart() {
        return "play_reset_action.php";
    }

}
