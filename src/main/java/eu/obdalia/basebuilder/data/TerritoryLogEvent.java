/*
 * Records one point-in-time snapshot of a game's influence-area score together with the ids of the
 * users at that moment. A snapshot can be taken from a live Game, read back from streamed JSON or
 * from a JSONObject, and written with writeJsonStream. It uses the keys "t" for time, "u" for user
 * ids, "v" for owned amounts and "vt" for the total. size reports the number of users in the
 * snapshot.
 */
package eu.obdalia.basebuilder.data;

import android.util.JsonReader;
import android.util.JsonWriter;

import eu.obdalia.basebuilder.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//A snapshot of the influence area score in a game
public class TerritoryLogEvent {

    public Game.Score score;
    public int[] uids;//uids of the current users
    public long time;

    public TerritoryLogEvent(Game game ) {
        // Stored in whole seconds, not milliseconds.
        time = System.currentTimeMillis() / 1000;
        score = game.getScoreInfluenceAreas();
        uids = game.getUserIds();
    }

    public TerritoryLogEvent(JsonReader jsr) throws IOException {
        jsr.beginObject();
        int[] owned = null;
        int total = 0;
        while (jsr.hasNext()) {
            String name = jsr.nextName();

            if ("t".equals(name)) {
                time = jsr.nextLong();

            } else if ("v".equals(name)) {
                jsr.beginArray();
                // The array length is not known in advance, so values are gathered in a list and
                // then copied to an int array.
                ArrayList<Integer> listOwned = new ArrayList<>();
                while (jsr.hasNext()) {
                    listOwned.add(jsr.nextInt());
                }
                jsr.endArray();

                owned = new int[listOwned.size()];
                for (int i = 0; i < listOwned.size(); i++) {
                    owned[i] = listOwned.get(i);
                }

            } else if ("vt".equals(name)) {
                total = jsr.nextInt();

            } else if ("u".equals(name)) {
                jsr.beginArray();
                ArrayList<Integer> listIds = new ArrayList<>();
                while (jsr.hasNext()) {
                    listIds.add(jsr.nextInt());
                }
                jsr.endArray();

                uids = new int[listIds.size()];
                for (int i = 0; i < listIds.size(); i++) {
                    uids[i] = listIds.get(i);
                }

            } else {
                jsr.skipValue();
            }
        }

        // Built after the loop because "v" and "vt" may arrive in any order. If "v" is absent,
        // owned stays null and "vt" defaults to 0.
        score = new Game.Score(total, owned);
        jsr.endObject();
    }

    public TerritoryLogEvent(JSONObject jTerritoryLogArea) throws JSONException {
        time = jTerritoryLogArea.getLong("t");

        // Here "t", "v" and "u" are required and throw JSONException when missing, while "vt"
        // defaults to 0.
        score = new Game.Score(jTerritoryLogArea.optInt("vt", 0), Util.JSONArrayToInt(jTerritoryLogArea.getJSONArray("v")) );
        uids = Util.JSONArrayToInt(jTerritoryLogArea.getJSONArray("u"));
    }

    void writeJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("t").value(time);

        writer.name("u");
        writer.beginArray();
        for (int n : uids) {
            writer.value(n);
        }
        writer.endArray();

        writer.name("vt");
        writer.value(score.total);

        writer.name("v");
        writer.beginArray();
        for (int n : score.userOwned) {
            writer.value(n);
        }
        writer.endArray();

        writer.endObject();
    }

    /**
     * Counts the users recorded in the snapshot, read from the uids array.
     */
    public int size() {
        return uids.length;
    }
}
