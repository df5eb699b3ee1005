/*
 * Claims a mission in a game through play_claim_mission.php. Only the game id and the mission id
 * are kept, both taken when the action is created, and they are sent as "i" and "mi".
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.BBMission;
import eu.obdalia.basebuilder.data.GameLite;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayClaimMissionAction extends BBBaseAction {
    int gameId;
    int missionId;

    public PlayClaimMissionAction(GameLite game, BBMission mission) {
        gameId = game.getId();
        missionId = mission.getId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("i", gameId)
                .put("mi", missionId);
    }

    @Override
    public CharSequence getText() {
        return "Claim a mission";
    }

    @Override
    public String getUrlPart() {
        return "play_claim_mission.php";
    }
}
