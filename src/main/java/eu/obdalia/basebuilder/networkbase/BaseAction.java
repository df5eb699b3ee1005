/*
 * Base for every request the network layer sends: a subclass supplies its JSON body and display
 * text, and the reply payload is stored back on the same object.
 */
package eu.obdalia.basebuilder.networkbase;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAction {

    int loopPrevCounter = 0;
    public int updateLoopPrevCounter(){
        // Returns the count before incrementing, so the first call gives 0; it is never reset and
        // is shared by both retry limits in BaseNetwork.
        return loopPrevCounter++;
    }

    protected JSONObject result;

    public abstract CharSequence getText();

    public abstract JSONObject toJSON() throws JSONException;

    public BaseAction setResult(JSONObject result) {
        this.result = result;
        return this;
    }

    public JSONObject getResult() {
        return result;
    }

    public int getRequestMethod(){
        // Subclasses may override this to use another Volley method.
        return Request.Method.POST;
    }

}
