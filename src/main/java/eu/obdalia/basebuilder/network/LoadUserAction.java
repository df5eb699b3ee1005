/*
 * Loads one user's info from account_load.php, sending the user id as "u".
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadUserAction extends BBBaseAction {
    int userId;

    public LoadUserAction(int userId) {
        this.userId = userId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("u", userId);
    }

    /**
     * Two LoadUserAction objects are equal when they target the same user id, so a repeated
     * request for user 7 matches an earlier one. Any other object falls back to the base class
     * comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LoadUserAction)
            return (userId == ((LoadUserAction) obj).userId);
        return super.equals(obj);
    }

    @Override
    public CharSequence getText() {
        return "Load user info";
    }

    @Override
    public String getUrlPart() {
        return "account_load.php";
    }
}
