/*
 * Builds a request that sends a map position for a game to play_centermap.php, as the game id "i"
 * plus latitude "clat" and longitude "clng" in degrees.
 */
package eu.obdalia.basebuilder.network;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySetCenterAction extends BBBaseAction {

    int gameId;
    LatLng pos;

    public PlaySetCenterAction (GameLite gameLite, LatLng pos){
        this.gameId = gameLite.getId();
        this.pos = pos;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // A null pos is not caught in the constructor; it fails here, when the request body is
        // built.
        return new JSONObject()
                .put("i", gameId)
                .put("clat", pos.latitude)
                .put("clng", pos.longitude);
    }

    @Override
    public CharSequence getText() {
        return "Center the board on position";
    }

    @Override
    public String getUrlPart() {
        return "play_centermap.php";
    }

}
