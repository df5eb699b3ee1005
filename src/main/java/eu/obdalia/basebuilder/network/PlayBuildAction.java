/*
 * Places a new building of the given type at grid cell x, y in a game through play_build.php, and
 * sends all four values under short keys.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.BuildingType;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBuildAction extends BBBaseAction {
    int gameId;
    int x;
    int y;
    BuildingType type;

    public PlayBuildAction(GameLite game, int x, int y, BuildingType type) {
        gameId = game.getId();
        this.x = x;
        this.y = y;
        this.type = type;
    }

    /**
     * The type is kept as an object and turned into its numeric id only here, so a null type fails
     * when the JSON is built rather than at construction.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("x", x)
                .put("y", y)
                .put("t", type.getTypeId());
    }

    /**
     * getX and getY let callers read back the target cell, which the JSON keeps only in serialized
     * form.
     */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public CharSequence getText() {
        return "Build a building";
    }

    @Override
    public String getUrlPart() {
        return "play_build.php";
    }
}
