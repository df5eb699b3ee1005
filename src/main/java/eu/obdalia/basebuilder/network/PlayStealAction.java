/*
 * Builds a request aimed at one building of a game, posted to play_steal.php with the game id as
 * "i" and the building id as "bi"; its body matches PlayResetActionAction's, and only the endpoint
 * and text differ.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStealAction extends BBBaseAction implements PlayBuildingAction {

    int gameId;
    int buildingId;

    public PlayStealAction(GameLite gameLite, Building building) {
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
        // Matches by id only.
        return building.getId() == buildingId;
    }

    @Override
    public CharSequence getText() {
        return "Steal production";
    }

    @Override
    public String getUrlPart() {
        return "play_steal.php";
    }

}
