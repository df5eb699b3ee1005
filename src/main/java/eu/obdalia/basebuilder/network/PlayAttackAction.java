/*
 * Attacks one building in a game through play_attack.php, sending the game id as "i" and the
 * building id as "bi". Both ids are copied from the objects when the action is created.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAttackAction extends BBBaseAction implements PlayBuildingAction {
    int gameId;
    int buildingId;

    public PlayAttackAction(GameLite game, Building building) {
        gameId = game.getId();
        buildingId = building.getId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("bi", buildingId);
    }

    /**
     * Matches by id alone, so any Building object carrying the attacked id counts as affected.
     */
    @Override
    public boolean affectsBuilding(Building building) {
        return building.getId() == buildingId;
    }

    @Override
    public CharSequence getText() {
        return "Attack a building";
    }

    @Override
    public String getUrlPart() {
        return "play_attack.php";
    }
}
