/*
 * Calls account_load_me.php to sign in and load the current user's info. toJSON returns null, so
 * no JSON parameters are supplied.
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadMyAccountAction extends BBBaseAction {
    @Override
    public CharSequence getText() {
        return "Sign in and load user info";
    }

    @Override
    public String getUrlPart() {
        return "account_load_me.php";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }
}
