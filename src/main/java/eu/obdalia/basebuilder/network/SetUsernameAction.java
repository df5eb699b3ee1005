/*
 * Builds the request that sends a new username to account_set_username.php under key "n".
 */
package eu.obdalia.basebuilder.network;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUsernameAction extends BBBaseAction {

    String username = null;

    public SetUsernameAction (String username){
        this.username = username;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("n", username);
    }

    /**
     * Exposes the requested name so code holding this action can still read it after the reply.
     */
    public String getUsername(){
        return username;
    }

    @Override
    public CharSequence getText() {
        return "Set username";
    }

    @Override
    public String getUrlPart() {
        return "account_set_username.php";
    }

}
