package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load the score events in a game that are newer than the last one already loaded.
 */
public class PlayLoadScoreAction extends BBBaseAction {
    int gameId;
    long lastScoreEventTime;

    public PlayLoadScoreAction(Game game) {
        gameId = game.getId();
        // The last known event time is read here, at construction, and sent as "sct". A score
        // event stored after this point is not reflected in this request.
        lastScoreEventTime = game.getLastScoreEventTime();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("sct", lastScoreEventTime);
    }

    @Override
    public CharSequence getText() {
        return "Load score";
    }

    @Override
    public String getUrlPart() {
        return "play_load_score.php";
    }
}
