/*
 * Builds the polling request for a game, sending its id as "i" and the last event id it already
 * holds as "lev" to play_update.php.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayUpdateAction extends BBBaseAction {

    int gameId;
    int lastEventId;

    public PlayUpdateAction (Game game){
        this.gameId = game.getId();
        // Captured once here, so an action built before new events arrive still sends the older
        // id.
        this.lastEventId = game.getLastEventId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("lev", lastEventId);
    }

    @Override
    public CharSequence getText() {
        return "Update game info";
    }

    @Override
    public String getUrlPart() {
        return "play_update.php";
    }

}
