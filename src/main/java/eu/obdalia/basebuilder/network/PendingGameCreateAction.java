/*
 * Creates a pending game at pendinggame_create.php from the settings given at construction plus an
 * optional map size. toJSON sends the type, player count, time limit, size, start option and start
 * time under short keys, and adds the password only when one is set.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingGameCreateAction extends BBBaseAction {
    int type;
    int players;
    String password;
    int timeMinutes;
    /**
     * Stays 1000 unless setSize is called before toJSON builds the request.
     */
    int size = 1000;
    int startOption;
    long startMSSinceEpoch;

    public PendingGameCreateAction(int type, int players, int timeMinutes, String password, int startOption, long startMSSinceEpoch) {
        this.type = type;
        this.players = players;
        this.timeMinutes = timeMinutes;
        this.password = password;
        this.startOption = startOption;
        this.startMSSinceEpoch = startMSSinceEpoch;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The start time is converted from milliseconds to whole seconds by integer division, so
        // 90500 is sent as 90 and any remainder is dropped.
        JSONObject json = new JSONObject()
                .put("t", type)
                .put("p", players)
                .put("tm", timeMinutes)
                .put("s", size)
                .put("so", startOption)
                .put("st", startMSSinceEpoch / 1000);
        // A null password leaves out "pwd" entirely, so a game without a password sends no
        // password key.
        if (password != null) {
            json.put("pwd", password);
        }
        return json;
    }

    @Override
    public CharSequence getText() {
        return "Create a new game";
    }

    @Override
    public String getUrlPart() {
        return "pendinggame_create.php";
    }
}
