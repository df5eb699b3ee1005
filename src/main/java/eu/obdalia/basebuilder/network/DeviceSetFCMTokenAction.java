/*
 * Registers the device's Firebase messaging token with device_set_fcmtoken.php, sending it as "t"
 * together with a device name as "n".
 */
package eu.obdalia.basebuilder.network;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action for storing or updating a token for device-specific messaging by Firebase.
 */
public class DeviceSetFCMTokenAction extends BBBaseAction {

    String token = null;
    /**
     * Built from the build constants when the action is created, joined as maker|product|model. If
     * the token is null, put drops the "t" key and only "n" is sent.
     */
    String deviceName = Build.MANUFACTURER + "|" + Build.PRODUCT + "|" + Build.MODEL;

    public DeviceSetFCMTokenAction(String token) {
        this.token = token;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("t", token).put("n", deviceName);
    }

    @Override
    public CharSequence getText() {
        return "Set device messaging identification on server";
    }

    @Override
    public String getUrlPart() {
        return "device_set_fcmtoken.php";
    }
}
