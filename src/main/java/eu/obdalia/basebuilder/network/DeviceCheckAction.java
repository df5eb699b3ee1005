/*
 * Sends a timestamp as "t" and a token string as "jws" to device_check.php, and carries the
 * SilentFailAction marker interface.
 */
package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.networkbase.SilentFailAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents small-talk with the server.
 */
public class DeviceCheckAction extends BBBaseAction implements SilentFailAction {

    long time;
    /**
     * A null jws is still passed to put, and org.json's put with a null value removes the key, so
     * the request then carries only "t".
     */
    String jws = null;

    public DeviceCheckAction(long time, String jws) {
        this.time = time;
        this.jws = jws;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("jws", jws).put("t", time);
    }

    @Override
    public CharSequence getText() {
        return "Some small talk with the server";
    }

    @Override
    public String getUrlPart() {
        return "device_check.php";
    }
}
