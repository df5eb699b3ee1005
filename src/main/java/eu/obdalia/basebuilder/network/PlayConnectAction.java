/*
 * Builds a road between two buildings through play_connect.php, sending the game id and both
 * building ids. It reports either end as an affected building.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayConnectAction extends BBBaseAction implements PlayBuildingAction {
    int gameId;
    int building1Id;
    int building2Id;

    public PlayConnectAction(GameLite game, Building building1, Building building2) {
        gameId = game.getId();
        building1Id = building1.getId();
        building2Id = building2.getId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("b1i", building1Id)
                .put("b2i", building2Id);
    }

    /**
     * Either end matches. For example, connecting buildings 5 and 9 affects a building with id 9
     * but not one with id 7.
     */
    @Override
    public boolean affectsBuilding(Building building) {
        return building.getId() == building1Id || building.getId() == building2Id;
    }

    @Override
    public CharSequence getText() {
        return "Build road";
    }

    @Override
    public String getUrlPart() {
        return "play_connect.php";
    }
}
