/*
 * Holds a player's id, name and account times, filled either directly or from a compact JSON
 * object.
 */
package eu.obdalia.basebuilder.data;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    int id;
    String name;
    long created;
    long lastActive;
    long supporterUntil;

    public User(int _id, String _name) {
        this.id = _id;
        this.name = _name;
    }

    /**
     * Keys i, n, tc and tl must be present, or JSONException is thrown. Times arrive in seconds
     * and are stored in milliseconds, so 1500 becomes 1500000. A missing ts gives supporterUntil
     * 0.
     */
    public User(JSONObject obj) throws JSONException {
        this.id = obj.getInt("i");
        this.name = obj.getString("n");
        this.created = obj.getLong("tc") * 1000L;
        this.lastActive = obj.getLong("tl") * 1000L;
        this.supporterUntil = obj.optLong("ts", 0L) * 1000L;
    }

    public String getName() {
        return name;
    }

    public long getSupporterUntil() {
        return supporterUntil;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", created=" + created +
                ", lastActive=" + lastActive +
                ", supporterUntil=" + supporterUntil +
                '}';
    }
}
