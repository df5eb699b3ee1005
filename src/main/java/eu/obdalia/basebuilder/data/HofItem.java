/*
 * Holds one hall-of-fame row parsed from a JSONObject. All four keys are required, because getInt
 * throws on a missing key. The getters give the numbers as display strings.
 */
package eu.obdalia.basebuilder.data;

import org.json.JSONException;
import org.json.JSONObject;

public class HofItem {
    int score;
    int totalVPs;
    int gameCount;
    int userId;

    public HofItem(JSONObject object) throws JSONException {
        userId = object.getInt("ui");
        score = object.getInt("sc");
        totalVPs = object.getInt("vps");
        gameCount = object.getInt("co");
    }

    public int getUserId() {
        return userId;
    }

    public String getScoreString() {
        return ""+score;
    }

    public String getTotalVPsString() {
        return ""+totalVPs;
    }

    public String getGameCountString() {
        return ""+gameCount;
    }
}
