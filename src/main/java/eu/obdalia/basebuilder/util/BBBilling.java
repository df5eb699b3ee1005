/*
 * Specializes the billing base for two in-app products and no subscriptions. Each purchased,
 * acknowledged item is passed to the app's network queue as a PurchaseHandleAction, but only while
 * a Google account is signed in. Purchased items that are not yet acknowledged are acknowledged
 * instead of being forwarded.
 */
package eu.obdalia.basebuilder.util;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PurchaseHandleAction;
import eu.obdalia.lib.billing.Billing;

import java.util.ArrayList;
import java.util.List;

public class BBBilling extends Billing {
    public static final String SUPPORTER_MONTH = "supporter_month";
    public static final String SUPPORTER_YEAR = "supporter_year";

    public BBBilling(Context context) {
        super(context);
    }

    @Override
    protected List<String> inAppSkuListToFetch() {
        List<String> list = new ArrayList<>();
        list.add(SUPPORTER_MONTH);
        list.add(SUPPORTER_YEAR);
        return list;
    }

    @Override
    protected List<String> subsSkuListToFetch() {
        // Returning null makes the base class skip the subscription details query.
        return null;
    }

    @Override
    protected void handleAcknowledgedPurchase(Purchase purchase) {
        Log.d("PURCHASE", "handlePurchase");
        // Without a signed-in account the purchase is dropped here. The base class passes it
        // through again on its next purchase query, for example from onResume.
        if (purchase == null || !hasSelectedAccount()) {
            return;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // The base handlePurchase only calls this method for acknowledged purchases, so this
        // branch matters only for direct callers.
        if (!purchase.isAcknowledged()) {
            Log.d("PURCHASE", "handlePurchase:ack");
            acknowledgePurchase(purchase);
        } else {
            Log.d("PURCHASE", "handlePurchase:server");
            PurchaseHandleAction action = new PurchaseHandleAction(purchase);
            BBNetwork.getInstance(BBApplication.getInstance()).addAction(action);
        }
    }

    /**
     * True whenever GoogleSignIn reports a last signed-in account for the application instance.
     */
    boolean hasSelectedAccount() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(BBApplication.getInstance());
        if (account == null) {
            return false;
        }

        return true;
    }
}
