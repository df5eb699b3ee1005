/*
 * Caches recent game and user counts from a server JSON reply, with UNKNOWN marking values not yet
 * received.
 */
package eu.obdalia.basebuilder.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {
    public static int UNKNOWN = -1;//Meaning the data hasn't been loaded yet

    long recentUpdated = 0;
    int recentGames = UNKNOWN;
    int recentUsers = UNKNOWN;

    long recentLoadTriggered = 0;

    void addData(JSONObject json ) throws JSONException {
        if(json.has("recent")) {
            JSONObject jR = json.getJSONObject("recent");
            // Missing keys reset to UNKNOWN, and recentUpdated records when the reply was applied.
            recentGames = jR.optInt("g", UNKNOWN);
            recentUsers = jR.optInt("u", UNKNOWN);
            recentUpdated = System.currentTimeMillis();
        }
    }
}
