/*
 * Loads one complete game from game_load.php. Only the game's id is taken from the GameLite at
 * construction and sent as "i", so later changes to that object do not affect the request.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadFullGameAction extends BBBaseAction {
    int gameId;

    public LoadFullGameAction(GameLite game) {
        gameId = game.getId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("i", gameId);
    }

    @Override
    public CharSequence getText() {
        return "Load a game";
    }

    @Override
    public String getUrlPart() {
        return "game_load.php";
    }
}
