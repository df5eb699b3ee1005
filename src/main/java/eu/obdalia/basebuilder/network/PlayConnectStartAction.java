/*
 * Starts or cancels a road from a building through play_connect_start.php, and carries the
 * SilentFailAction marker. A building id of 0 stands for cancelling.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.networkbase.SilentFailAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayConnectStartAction extends BBBaseAction implements SilentFailAction, PlayBuildingAction {
    int gameId;
    int buildingId;

    public PlayConnectStartAction(GameLite game, Building building) {
        gameId = game.getId();
        // A null building is encoded as id 0, which getText shows as "Cancel road", while a
        // positive id shows "Start road".
        if (building == null)
            buildingId = 0;
        else
            buildingId = building.getId();
    }

    @Override
    public CharSequence getText() {
        return buildingId > 0 ? "Start road" : "Cancel road";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("bi", buildingId);
    }

    /**
     * While cancelling, only a building whose id is 0 matches.
     */
    @Override
    public boolean affectsBuilding(Building building) {
        return building.getId() == buildingId;
    }

    @Override
    public String getUrlPart() {
        return "play_connect_start.php";
    }
}
