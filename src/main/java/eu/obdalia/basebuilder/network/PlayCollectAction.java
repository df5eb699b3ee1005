/*
 * Collects from a building through play_harvest.php. Unlike the other play actions, it keeps the
 * Game and Building objects themselves. The ids in the JSON are therefore read when the request is
 * built, and getText takes its title from the game's COLLECT entry.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.BuildingAction;
import eu.obdalia.basebuilder.data.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayCollectAction extends BBBaseAction implements PlayBuildingAction {
    Game game;
    Building building;

    public PlayCollectAction(Game game, Building building) {
        this.game = game;
        this.building = building;
    }

    public Building getBuilding() {
        return building;
    }

    @Override
    public CharSequence getText() {
        return BuildingAction.getTitle(game, BuildingAction.COLLECT);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", game.getId())
                .put("bi", building.getId());
    }

    /**
     * Uses Building.equals instead of comparing ids, so which buildings count as affected depends
     * on that equals method.
     */
    @Override
    public boolean affectsBuilding(Building building) {
        return building.equals(this.building);
    }

    @Override
    public String getUrlPart() {
        return "play_harvest.php";
    }
}
