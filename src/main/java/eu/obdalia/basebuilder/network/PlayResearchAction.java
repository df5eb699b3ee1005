/*
 * Requests research of a resource type in a game through play_research.php, sending the game id as
 * "i" and the type's numeric value as "r".
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.data.ResourceType;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayResearchAction extends BBBaseAction {
    int gameId;
    ResourceType resourceType;

    public PlayResearchAction(GameLite game, ResourceType resourceType) {
        gameId = game.getId();
        this.resourceType = resourceType;
    }

    /**
     * The resource type is read only here, so a null type throws when the JSON is built rather
     * than when the action is created.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("r", resourceType.getType());
    }

    @Override
    public CharSequence getText() {
        return "Research";
    }

    @Override
    public String getUrlPart() {
        return "play_research.php";
    }
}
