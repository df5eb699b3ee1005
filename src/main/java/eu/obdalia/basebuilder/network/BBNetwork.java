/*
 * Ties the generic network layer to this game by choosing each request's address, the device key,
 * where reply data goes and what follows each reply. Reply data goes to the shared DataManager.
 * Each BBBaseAction reply also queues its short message there. A purchase reply that carries a
 * token triggers consumption of that purchase through the application's billing object. The AR_
 * constants are the result codes read from a reply's "r" field, and AR_MESSAGE turns them into
 * text.
 */
package eu.obdalia.basebuilder.network;

import android.content.Context;

import com.android.volley.RequestQueue;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.networkbase.BaseAction;
import eu.obdalia.basebuilder.networkbase.BaseNetwork;
import eu.obdalia.lib.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class BBNetwork extends BaseNetwork {

    /**
     * These codes must stay aligned with AR_MESSAGE, because entry n of that array is the text for
     * code n. Code -1 has no entry and is caught in BBBaseAction before the array is indexed.
     */
    static final int AR_NOT_HANDLED = -1;
    static final int AR_NO_CODE = 0;
    static final int AR_DONE = 1;
    static final int AR_RESERVED = 2;
    static final int AR_OCCUPIED = 3;
    static final int AR_NOT_ENOUGH_RESOURCES = 4;
    static final int AR_UNKNOWN_ERROR = 5;
    static final int AR_FULL = 6;
    static final int AR_NO_LONGER_EXISTING = 7;
    static final int AR_NOT_OWNED = 8;
    static final int AR_NOT_READY = 9;
    static final int AR_YOUR_OWN = 10;
    static final int AR_TOO_LONG = 11;
    static final int AR_MISSING_TEXT = 12;
    static final int AR_INVALID_JOIN_PASSWORD = 13;
    static final int AR_GAME_ENDED = 14;
    /**
     * Holds one text per code from 0 to 14. A new code needs its text appended at the matching
     * index, or getFailedMessage reports it as "Unknown:" followed by the number.
     */
    final static String[] AR_MESSAGE = new String[]{"Invalid server reply", "OK", "Reserved", "Occupied", "Not enough resources", "Unknown error", "Full", "No longer existing", "Not owned by you", "Not ready", "Owed by you", "Too long", "Text needed", "Invalid join password", "Game ended"};

    DataManager dataManager;

    /**
     * Gets the shared instance through the base class lookup keyed by this class, then casts the
     * result back to BBNetwork.
     */
    public static BBNetwork getInstance(Context context) {
        return (BBNetwork) getInstance(context, BBNetwork.class);
    }

    @Override
    protected String getServerUrl(BaseAction action) {
        // The URL is the server base from the settings plus the action's own path. Every action
        // sent here must be a BBBaseAction, or the cast throws.
        return Preferences.getStringUserPreference(applicationContext, Constants.PREF_SETTINGS, Constants.SERVER_URL, "https://games.example/bb/") + ((BBBaseAction) action).getUrlPart();
    }

    public BBNetwork(Context context) {
        super(context);
    }

    @Override
    protected void setData(Context context, JSONObject data) throws JSONException {
        // The DataManager is fetched on the first reply and reused for every later one.
        if (dataManager == null) {
            dataManager = DataManager.getInstance();
        }
        dataManager.addData(context, data, false);
    }

    @Override
    protected String getDeviceId() {
        return Preferences.getInstallationKey(applicationContext, Constants.PREF_DEVICE, Constants.DEVICE_KEY);
    }

    @Override
    protected void handleActionResponse(Context context, BaseAction action) throws JSONException {
        // Every game action queues its success or failure message here, including actions that
        // also match the purchase case below.
        if (action instanceof BBBaseAction) {
            DataManager.getInstance().addMessage(((BBBaseAction) action).toShortMessage(context));
        }
        // Only a PurchaseHandleAction whose result contains "t" leads to consuming the purchase
        // named by that string.
        if (action instanceof PurchaseHandleAction && action.getResult().has("t")) {
            BBApplication.getInstance().getBilling().consumePurchase(action.getResult().getString("t"));
        }
    }

    /**
     * Exposes the base class's Volley queue to code outside the network layer.
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
