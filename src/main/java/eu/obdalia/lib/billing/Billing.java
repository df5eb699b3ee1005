/*
 * Wraps a Play Billing client. At construction it loads cached purchases from SharedPreferences,
 * then connects; once setup succeeds it fetches product details once and queries owned purchases.
 * Product details are published through LiveData with postValue from billing callbacks, while
 * purchase lists are set through a post to the main looper. Every queried or updated purchase runs
 * through handlePurchase, which acknowledges new purchases and hands acknowledged ones to the
 * subclass. Each successful query also rewrites the cache together with a CRC32 over its JSON and
 * signatures.
 */
package eu.obdalia.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONException;

public abstract class Billing {
    private Context context;

    MutableLiveData<List<SkuDetails>> inAppSkuDetails = new MutableLiveData<>();
    MutableLiveData<List<SkuDetails>> subsSkuDetails = new MutableLiveData<>();

    MutableLiveData<List<Purchase>> inAppPurchases = new MutableLiveData<>();
    MutableLiveData<List<Purchase>> subsPurchases = new MutableLiveData<>();

    private BillingClient billingClient;
    /**
     * Receives purchases coming from the billing flow. On OK each one goes through handlePurchase,
     * a user cancel is ignored, and any other code is only logged. These purchases are not added
     * to the LiveData lists or the cache, which change only through queryPurchases.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            } else {
                Log.d("BILLING", "onPurchasesUpdated. other=" + billingResult.getResponseCode());
            }
        }
    };

    /**
     * A subclass may return null from either method to skip that product type's details query.
     */
    protected abstract List<String> inAppSkuListToFetch();
    protected abstract List<String> subsSkuListToFetch();

    /**
     * Cache keys are built as prefix plus "count", "j"+i for the JSON, "s"+i for the signature and
     * "cs" for the checksum. For example, the second in-app purchase's JSON is stored under
     * "ia_j1".
     */
    private static final String PREF_PURCHASE_CACHE = "purchase_cache";
    private static final String INAPP_PREFIX = "ia_";
    private static final String SUBS_PREFIX = "subs_";

    /**
     * The cache is read before connecting, so hasBought and getPurchase can answer from the last
     * saved state until the first query returns. Because updateFromCache uses setValue,
     * construction must happen on the main thread.
     */
    public Billing(Context context) {
        this.context = context;

        updateFromCache(INAPP_PREFIX, inAppPurchases);
        updateFromCache(SUBS_PREFIX, subsPurchases);

        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        connectBillingClient();
    }

    /**
     * Also called again from launchBillingFlow when the client is not ready. A disconnect by
     * itself triggers nothing.
     */
    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Details are fetched only while no in-app list is held. If
                    // inAppSkuListToFetch returns null, that list stays null and the lookup
                    // repeats on every successful connect.
                    if (inAppSkuDetails.getValue() == null) {
                        lookupSkus();
                    }
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void lookupSkus() {
        List<String> inAppSkuList = inAppSkuListToFetch();
        if (inAppSkuList != null) {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(inAppSkuList).setType(BillingClient.SkuType.INAPP);

            // The result code is not checked here; whatever list the callback receives is posted
            // as is.
            billingClient.querySkuDetailsAsync(builder.build(),
                    (result, list) -> inAppSkuDetails.postValue(list)
            );
        }

        List<String> subsSkuList = subsSkuListToFetch();
        if (subsSkuList != null) {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(builder.build(),
                    (result, list) -> subsSkuDetails.postValue(list)
            );
        }
    }

    private void queryPurchases() {
        // For each type, purchases are handled first, then the list is published on the main
        // looper because LiveData.setValue requires the main thread. The cache is written directly
        // from the callback.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
                // The update hook runs only after the LiveData already holds the new list.
                new Handler(context.getMainLooper()).post(() -> {
                    inAppPurchases.setValue(list);
                    onInAppsUpdated(context);
                });
                updateCache(INAPP_PREFIX, list);
            }
        });
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
                new Handler(context.getMainLooper()).post(() -> {
                    subsPurchases.setValue(list);
                    onSubsUpdated(context);
                });
                updateCache(SUBS_PREFIX, list);
            }
        });
    }

    /**
     * String overloads look up the details fetched so far. An unknown id, or details not yet
     * loaded, gives null, and the launch then returns without any effect.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        launchBillingFlow(activity, getSkuDetails(sku));
    }

    public void launchBillingFlow(Activity activity, String sku, String obfuscatedAccountId) {
        launchBillingFlow(activity, getSkuDetails(sku), obfuscatedAccountId);
    }

    public void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        launchBillingFlow(activity, skuDetails, null);
    }

    public void launchBillingFlow(Activity activity, SkuDetails skuDetails, String obfuscatedAccountId) {
        // Reconnecting starts asynchronously, and this call continues without waiting for it.
        if (!billingClient.isReady()) {
            connectBillingClient();
        }

        if (skuDetails == null) {
            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails);
        if (obfuscatedAccountId != null) {
            builder.setObfuscatedAccountId(obfuscatedAccountId);
        }

        BillingFlowParams flowParams = builder.build();

        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        int responseCode = result.getResponseCode();
        // Non-OK launch codes are only recorded to Crashlytics; the caller gets no result.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error launchBillingFlow:" + responseCode + ":" + result.getDebugMessage()));
        }
    }

    public LiveData<List<SkuDetails>> getInAppSkuDetails() {
        return inAppSkuDetails;
    }

    public LiveData<List<SkuDetails>> getSubsSkuDetails() {
        return subsSkuDetails;
    }

    /**
     * The in-app list is searched before the subscription list, so an id present in both resolves
     * to the in-app entry.
     */
    public SkuDetails getSkuDetails(String sku) {
        List<SkuDetails> inappList = inAppSkuDetails.getValue();
        if (inappList != null) {
            for (SkuDetails details : inappList) {
                if (details.getSku().equals(sku)) {
                    return details;
                }
            }
        }
        List<SkuDetails> subsList = subsSkuDetails.getValue();
        if (subsList != null) {
            for (SkuDetails details : subsList) {
                if (details.getSku().equals(sku)) {
                    return details;
                }
            }
        }

        return null;
    }

    public boolean hasBought(String sku) {
        Purchase purchase = getPurchase(sku);
        return purchase != null;
    }

    /**
     * Only purchases in the PURCHASED state count, so pending ones are skipped. The first in-app
     * match wins over any subscription match, and the inner braces only scope each list.
     */
    public Purchase getPurchase(String sku) {
        {
            List<Purchase> inapp = inAppPurchases.getValue();
            if (inapp != null) {
                for (Purchase purchase : inapp) {
                    if (purchase.getSkus().contains(sku)) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            return purchase;
                        }
                    }
                }
            }
        }

        {
            List<Purchase> subs = subsPurchases.getValue();
            if (subs != null) {
                for (Purchase purchase : subs) {
                    if (purchase.getSkus().contains(sku)) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            return purchase;
                        }
                    }
                }
            }
        }

        return null;
    }

    protected abstract void handleAcknowledgedPurchase(Purchase purchase);

    /**
     * A purchase that is null or not PURCHASED is ignored. An unacknowledged one is acknowledged
     * without calling the subclass, which receives it on a later query once it reports as
     * acknowledged.
     */
    protected void handlePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase);
        } else {
            handleAcknowledgedPurchase(purchase);
        }
    }

    /**
     * Acknowledges by purchase token. The listed service and availability codes trigger the retry,
     * OK needs no further action, and any other code is recorded together with the purchase's
     * product ids.
     */
    protected void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                result -> {
                    int responseCode = result.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                        responseCode == BillingClient.BillingResponseCode.ERROR ||
                        responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                        responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                        responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        // Transient failure: wait briefly and retry once
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }

                        // A failure on the second attempt is only recorded; no further retry
                        // follows.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            result1 -> {
                                if (result1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(
                                            "Error acknowledgePurchase INNER:" +
                                                    TextUtils.join(",", purchase.getSkus()) + ":" +
                                                    result1.getResponseCode() + ":" + result1.getDebugMessage()));
                                }
                            });
                    } else if (responseCode == BillingClient.BillingResponseCode.OK) {

                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error acknowledgePurchase:" + TextUtils.join(",", purchase.getSkus()) + ":" + result.getResponseCode() + ":" + result.getDebugMessage()));
                    }
                });
    }

    /**
     * Consumes by token alone without touching the LiveData lists or the cache. OK and
     * ITEM_NOT_OWNED both count as done, and any other code is recorded.
     */
    public void consumePurchase(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        ConsumeResponseListener listener = (result, token) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK ||
                    result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {

            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error consumePurchase:" + result.getResponseCode() + ":" + result.getDebugMessage()));
            }
        };
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Refreshes purchases only when the client is already connected; otherwise nothing happens
     * here.
     */
    public void onResume() {
        if (billingClient != null && billingClient.isReady()) {
            queryPurchases();
        }
    }

    public LiveData<List<Purchase>> getInAppPurchases() {
        return inAppPurchases;
    }

    public LiveData<List<Purchase>> getSubsPurchases() {
        return subsPurchases;
    }

    /**
     * A missing count or a count of zero leaves the LiveData untouched. For a count of 2 under
     * "ia_", the method reads ia_j0, ia_s0, ia_j1 and ia_s1, feeding each JSON and then its
     * signature into the CRC in the same order that updateCache uses.
     */
    private void updateFromCache(String prefix, MutableLiveData<List<Purchase>> data) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_PURCHASE_CACHE, Context.MODE_PRIVATE);
        int size = prefs.getInt(prefix + "count", 0);
        if (size > 0) {
            // Check crc
            CRC32 crc32 = new CRC32();

            ArrayList<Purchase> entries = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                String json = prefs.getString(prefix + "j" + i, null);
                crc32.update(json.getBytes());
                String signature = prefs.getString(prefix + "s" + i, null);
                crc32.update(signature.getBytes());

                if (json != null && signature != null) {
                    try {
                        Purchase p = new Purchase(json, signature);
                        entries.add(p);
                    } catch (JSONException e) {
                        // An entry that cannot be parsed is skipped, but its bytes are already in
                        // the checksum, so the check and the remaining entries are not affected.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error reading purchase cache:" + json));
                    }
                }
            }

            // When no checksum was stored, the computed value serves as the default, so the
            // comparison passes. On a mismatch nothing is published and the parsed entries are
            // discarded.
            long checkValue = prefs.getLong(prefix + "cs", crc32.getValue());
            if (checkValue == crc32.getValue()) {
                data.setValue(entries);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Failed reading from purchase cache: wrong cs."));
            }
        }
    }

    private void updateCache(String prefix, List<Purchase> purchases) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_PURCHASE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // An empty list only resets the count. Older j, s and cs entries stay stored but are never
        // read, because reading stops at the count.
        if (purchases == null || purchases.size() == 0) {
            prefsEditor.putInt(prefix + "count", 0);
        } else {
            CRC32 cs = new CRC32();
            prefsEditor.putInt(prefix + "count", purchases.size());
            for (int i = 0; i < purchases.size(); i++) {
                prefsEditor.putString(prefix + "j" + i, purchases.get(i).getOriginalJson());
                // JSON and signature bytes are added per index in the same order and with the same
                // getBytes encoding as on reading, so the checksum matches.
                cs.update(purchases.get(i).getOriginalJson().getBytes());

                prefsEditor.putString(prefix + "s" + i, purchases.get(i).getSignature());
                cs.update(purchases.get(i).getSignature().getBytes());
            }

            prefsEditor.putLong(prefix + "cs", cs.getValue());
        }

        // apply saves the preferences asynchronously, so the cached values can be read back in
        // this process right away.
        prefsEditor.apply();
    }

    /**
     * Empty hooks for subclasses. Both are called on the main thread, right after the matching
     * purchase list has been set.
     */
    protected void onInAppsUpdated(Context context) {
    }

    protected void onSubsUpdated(Context context) {
    }

    /**
     * Returns null when no PURCHASED purchase holds the id. Otherwise it builds a Play Store
     * subscription-management URL from the purchase's first product id and its package name.
     */
    public String getHandleSubscriptionLink(String sku) {
        Purchase purchase = getPurchase(sku);
        if (purchase == null) {
            return null;
        }
        String link = "https://play.google.com/store/account/subscriptions?sku=" + purchase.getSkus().get(0) +
                "&package=" + purchase.getPackageName();
        return link;
    }
}
