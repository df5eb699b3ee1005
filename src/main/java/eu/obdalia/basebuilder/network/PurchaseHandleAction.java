/*
 * Forwards a billing Purchase to purchase_handle.php, sending its raw JSON as "j", its signature
 * as "s" and its developer payload as "u".
 */
package eu.obdalia.basebuilder.network;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHandleAction extends BBBaseAction {

    Purchase purchase;

    public PurchaseHandleAction (Purchase purchase){
        this.purchase = purchase;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The Purchase is read when the request is built, not when the action is created.
        return new JSONObject()
                .put("j", purchase.getOriginalJson())
                .put("s", purchase.getSignature())
                .put("u", purchase.getDeveloperPayload());
    }

    @Override
    public CharSequence getText() {
        return "Handle purchase";
    }

    @Override
    public String getUrlPart() {
        return "purchase_handle.php";
    }

}
