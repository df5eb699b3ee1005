/*
 * Fetches the ranking list from a static JSON path with a GET request that carries no parameters.
 */
package eu.obdalia.basebuilder.network;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load the Hall-Of-Fame ranking list.
 */
public class LoadHofAction extends BBBaseAction {
    /**
     * Any two instances are equal, so lookups based on equality treat every ranking request as one
     * and the same.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof LoadHofAction;
    }

    @Override
    public CharSequence getText() {
        return "Load ranking list";
    }

    @Override
    public String getUrlPart() {
        return "data/score/list.json";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }

    /**
     * Overrides the request method to Volley's GET, because the target is a plain file path rather
     * than a script.
     */
    @Override
    public int getRequestMethod() {
        return Request.Method.GET;
    }
}
