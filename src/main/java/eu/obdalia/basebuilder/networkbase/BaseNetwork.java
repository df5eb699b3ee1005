/*
 * Sends BaseAction requests as JSON through a single Volley queue and routes each reply by its
 * status code. addAction keeps an action in queue while it is in flight, and the reply then either
 * hands data and the action result to the subclass hooks setData and handleActionResponse, retries
 * the action, parks it in awaitingSignIn, or moves it to failed. Each request carries the server
 * session when one is held, otherwise a Google sign-in id token, and always device info. Changes
 * are announced through LiveData timestamps, which must be set on the main thread.
 */
package eu.obdalia.basebuilder.networkbase;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetwork {

    /**
     * Status codes read from the reply's "r" field; RESP_NO_RESPONSE_CODE is only used locally,
     * when that field is missing or not an int.
     */
    public static final int RESP_NO_RESPONSE_CODE = -1;
    public static final int RESP_OK = 1;
    public static final int RESP_INVALID_SYNTAX = 2;
    public static final int RESP_SERVER_ERROR = 6;
    public static final int RESP_SESSION_EXPIRED = 7;
    public static final int RESP_LOGIN_REQUIRED = 8;
    public static final int RESP_CLIENT_UPGRADE_NEEDED = 9;

    public static final String RESPONSE_STATUS_PARAM = "r";
    public static final String IDENTIFICATION_PARAM = "i";
    public static final String ID_SESSIONS_PARAM = "s";
    public static final String ID_DEVICE_PARAM = "d";
    public static final String ACTION_PARAM = "a";
    public static final String DATA_PARAM = "d";
    public static final String ID_USER_PARAM = "u";

    /**
     * Replaced only from a RESP_OK response. Cleared on expiry, on login-required and by
     * resetUserSpecificData.
     */
    private String session = null;

    /**
     * volatile is needed for the double-checked lock in getInstance, so that another thread never
     * sees a partly built instance.
     */
    private static volatile BaseNetwork INSTANCE;

    protected Context applicationContext;
    protected RequestQueue requestQueue;
    /**
     * Actions sent and not yet answered; guarded by its own monitor in addAction and in both reply
     * listeners.
     */
    ArrayList<BaseAction> queue = new ArrayList<>();
    /**
     * Actions answered with RESP_LOGIN_REQUIRED, held until retryAwaitingSignIn.
     */
    ArrayList<BaseAction> awaitingSignIn = new ArrayList<>();
    /**
     * Actions that failed and are not SilentFailAction, oldest first, consumed through
     * getFirstFailed and removeFirstFailed.
     */
    ArrayList<BaseAction> failed = new ArrayList<>();
    /**
     * Each of these three carries the time of the last change, so observers only learn that
     * something changed and must reread the lists.
     */
    MutableLiveData<Long> queueUpdated = new MutableLiveData<>();
    MutableLiveData<Long> failedUpdated = new MutableLiveData<>();
    MutableLiveData<Long> awaitingSignInUpdated = new MutableLiveData<>();
    /**
     * Set to true once a reply says the client is too old; nothing here sets it back.
     */
    MutableLiveData<Boolean> clientUpdateRequired = new MutableLiveData<>();

    /**
     * The class argument only matters on the first call: it must extend BaseNetwork and have a
     * public constructor taking a Context, and later calls return the existing instance whatever
     * class they pass.
     */
    public static BaseNetwork getInstance(Context context, Class c) {
        Context appContext = context.getApplicationContext();
        if (INSTANCE == null) {
            synchronized (BaseNetwork.class) {
                // Double check lock
                if (INSTANCE == null) {
                    try {
                        INSTANCE = (BaseNetwork) c.getConstructor(Context.class).newInstance(appContext);
                    } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Can not set up class extending BaseNetwork.", e);
                    }
                }
            }
        }
        return INSTANCE;
    }

    public BaseNetwork(Context context) {
        applicationContext = context.getApplicationContext();
        // One Volley queue for the whole singleton, built from the application context so that no
        // Activity is held.
        requestQueue = Volley.newRequestQueue(applicationContext);
    }

    public void addAction(BaseAction action) {
        // An action already in flight is not sent twice. The queue is also changed on the main
        // thread when a reply arrives, while this may run on another.
        synchronized (queue) {
            if (queue.contains(action)) return;
            queue.add(action);
        }

        String url = getServerUrl(action);
        // Posted body: {"i": identifier from getIdentifier, "a": the action's own JSON}.
        JSONObject postParams = new JSONObject();
        try {
            postParams.put(BaseNetwork.IDENTIFICATION_PARAM, getIdentifier(action));
            postParams.put(BaseNetwork.ACTION_PARAM, action.toJSON());
        } catch (JSONException e) {
            throw new RuntimeException("Error while creating an action request:" + e);
        }
        // Identification data (session, id token) is kept out of the log
        Log.d("NETWORK", "Request: " + url + " " + postParams.opt(BaseNetwork.ACTION_PARAM));

        // Volley delivers both listeners on the main thread, which is why they can call setValue
        // directly.
        JsonObjectRequest request = new MyJsonObjectRequest(action.getRequestMethod(), url, postParams,

                response -> {
                    // A missing or non-int "r" is recorded in Crashlytics and treated as
                    // RESP_NO_RESPONSE_CODE, so it ends as an ordinary failure below.
                    int resp;
                    try {
                        resp = response.getInt(BaseNetwork.RESPONSE_STATUS_PARAM);
                    } catch (JSONException e) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception e2) {
                            // nothing much to do, do nt throw more exceptions.
                        }
                        resp = RESP_NO_RESPONSE_CODE;
                    }
                    Log.d("NETWORK", "ResponseStatusCode: " + resp);

                    // Removed before any branch runs, so a retry below can re-add the action
                    // without the contains check rejecting it.
                    synchronized (queue) {
                        queue.remove(action);
                    }

                    // OK
                    if (resp == RESP_OK) {
                        try {
                            JSONObject idResp = response.getJSONObject(BaseNetwork.IDENTIFICATION_PARAM);
                            // A new session is taken only when the reply holds one; otherwise the
                            // current one is kept.
                            session = idResp.getString(BaseNetwork.ID_SESSIONS_PARAM);
                        } catch (JSONException e) {
                            // Nothing to do
                        }

                        try {
                            // setData runs before handleActionResponse; a reply may carry either
                            // part, both, or neither.
                            if (response.has(DATA_PARAM)) {
                                setData(applicationContext, response.getJSONObject(DATA_PARAM));
                            }
                        } catch (JSONException e) {
                            // Malformed data is fatal rather than a reported failure.
                            throw new RuntimeException("Error parsing data from server:" + postParams.toString() + " -> " + response.toString(), e);
                        }

                        try {
                            if (response.has(ACTION_PARAM)) {
                                // setResult stores the payload on the action and returns that same
                                // action, which is what the handler receives.
                                handleActionResponse(applicationContext, action.setResult(response.getJSONObject(ACTION_PARAM)));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException("Error parsing action result from server:" + postParams.toString() + " -> " + response.toString(), e);
                        }

                        // OK
                        queueUpdated.setValue(System.currentTimeMillis());
                        return;
                    }

                    if (resp == RESP_INVALID_SYNTAX) {
                        // Invalid syntax is also fatal rather than a reported failure.
                        throw new RuntimeException("Error client sent invalid data:" + action.getClass().getName() + postParams.toString() + " -> " + response.toString());
                    }

                    // Empty branch: these two codes skip the rest of the chain and reach the
                    // failure handling at the end.
                    if (resp == RESP_NO_RESPONSE_CODE || resp == RESP_SERVER_ERROR) {
                        // Failed, fallback to default below to report failure
                    }

                    else if (resp == RESP_SESSION_EXPIRED) {
                        // Drop our session and retry the action

                        session = null;

                        // With a fresh counter the calls return 0, 1 and 2 on the first three
                        // expiries, each resending the action without a session so getIdentifier
                        // falls back to the sign-in token; the fourth expiry throws. The counter
                        // is never reset and retryAwaitingSignIn also advances it.
                        if (action.updateLoopPrevCounter() < 3) {
                            addAction(action);
                            queueUpdated.setValue(System.currentTimeMillis());
                            return;
                        } else {
                            throw new RuntimeException("Session loop prev counter hit:" + postParams.toString() + " -> " + response.toString());
                        }
                    }

                    else if (resp == RESP_LOGIN_REQUIRED) {
                        // Sign-in required
                        session = null;

                        // awaitingSignInUpdated fires only when the list goes from empty to
                        // non-empty, so several actions needing sign-in produce one signal.
                        boolean wasEmpty = awaitingSignIn.isEmpty();
                        awaitingSignIn.add(action);
                        queueUpdated.setValue(System.currentTimeMillis());
                        if (wasEmpty) {
                            awaitingSignInUpdated.setValue(System.currentTimeMillis());
                        }
                        return;

                    }

                    else if (resp == RESP_CLIENT_UPGRADE_NEEDED) {
                        // The action is dropped: it is neither retried nor added to failed.
                        clientUpdateRequired.setValue(true);
                        queueUpdated.setValue(System.currentTimeMillis());
                        return;
                    }

                    else {
                        throw new RuntimeException("Resp:" + resp + " Action:" + action.getText());
                    }

                    // All failed Ops go here
                    if (!(action instanceof SilentFailAction)) {
                        // Only RESP_NO_RESPONSE_CODE and RESP_SERVER_ERROR reach here, since every
                        // other branch returns or throws; SilentFailAction actions skip the failed
                        // list but still refresh the queue.
                        failed.add(action);
                        failedUpdated.setValue(System.currentTimeMillis());
                    }

                    queueUpdated.setValue(System.currentTimeMillis());
                },

                error -> {
                    // Transport errors, including a timeout after the retry policy is used up,
                    // take the same failure path as a server error.
                    synchronized (queue) {
                        queue.remove(action);
                    }
                    if (!(action instanceof SilentFailAction)) {
                        failed.add(action);
                        failedUpdated.setValue(System.currentTimeMillis());
                    }
                    queueUpdated.setValue(System.currentTimeMillis());
                });

        // Initial timeout of 5000 ms with one retry; with multiplier 1.0 Volley adds the current
        // timeout to itself, so the retry waits up to 10000 ms before the error listener runs.
        request.setRetryPolicy (new DefaultRetryPolicy (5000, 1, 1.0f));

        requestQueue.add(request);
        // Posted to the main looper because setValue is only allowed on the main thread, and
        // addAction may be called from elsewhere.
        new Handler(applicationContext.getMainLooper()).post(() -> queueUpdated.setValue(System.currentTimeMillis()));
    }

    protected abstract void handleActionResponse(Context applicationContext, BaseAction action) throws JSONException;

    protected abstract String getServerUrl(BaseAction action);

    protected JSONObject getIdentifier(BaseAction action) throws JSONException {
        JSONObject identifier = new JSONObject();
        // A held session wins; the Google id token is sent as {"u": {"t": token}} only when there
        // is no session, and with neither the identifier carries device info alone.
        if (session != null) {
            identifier.put(BaseNetwork.ID_SESSIONS_PARAM, session);
        } else {
            GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(applicationContext);
            if (gsa != null) {
                identifier.put(BaseNetwork.ID_USER_PARAM, new JSONObject().put("t", gsa.getIdToken()));
            }
        }
        identifier.put(BaseNetwork.ID_DEVICE_PARAM, getDeviceInfo());
        return identifier;
    }

    /**
     * Sends the device id as "i" and the app versionCode as "v"; the version stays 0 if the
     * package lookup fails, and that failure is only recorded.
     */
    JSONObject getDeviceInfo() throws JSONException {
        JSONObject devInfo = new JSONObject();
        devInfo.put("i", getDeviceId());
        int version = 0;
        try {
            version = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e2) {
                // nothing much to do, do nt throw more exceptions.
            }
        }
        devInfo.put("v", version);
        return devInfo;
    }

    protected abstract String getDeviceId();

    protected abstract void setData(Context applicationContext, JSONObject dataJSON) throws JSONException;

    /**
     * Used by ViewModels to observe when the queue has changes.
     */
    public LiveData<Long> getQueueUpdated() {
        return queueUpdated;
    }

    public LiveData<Long> getFailedUpdated() {
        return failedUpdated;
    }

    /**
     * Failures are handled oldest first; both methods return null when there are none, and only
     * removeFirstFailed takes the action off the list.
     */
    public BaseAction getFirstFailed() {
        if (failed.isEmpty()) {
            return null;
        }
        return failed.get(0);
    }

    public BaseAction removeFirstFailed() {
        if (failed.isEmpty()) {
            return null;
        }
        return failed.remove(0);
    }

    public LiveData<Long> getAwaitingSignInUpdated() {
        return awaitingSignInUpdated;
    }

    /**
     * Drains the list front to back through addAction, so each action is queued and sent again
     * with whatever identification is current.
     */
    public void retryAwaitingSignIn() {
        while (!awaitingSignIn.isEmpty()) {
            BaseAction action = awaitingSignIn.remove(0);
            // The counter has been advanced by every earlier retry of this action, so the twelfth
            // advance across both retry paths throws.
            if (action.updateLoopPrevCounter() > 10) {
                throw new RuntimeException("Many retries the same action in retry after sign in." + action.toString());
            }
            addAction(action);
        }
    }

    public LiveData<Boolean> getClientUpdateRequired() {
        return clientUpdateRequired;
    }

    /**
     * Only the session is cleared; the lists and the LiveData values stay, and the next request
     * falls back to the sign-in token or to device info alone.
     */
    public void resetUserSpecificData() {
        session = null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<BaseAction> getQueue() {
        return queue;
    }

    public ArrayList<BaseAction> getAwaitingSignIn() {
        return awaitingSignIn;
    }

    /**
     * A new list with in-flight actions first, then those waiting for sign-in; failed actions are
     * not included.
     */
    public ArrayList<BaseAction> getPending(){
        ArrayList<BaseAction> pending = new ArrayList<>();
        pending.addAll(getQueue());
        pending.addAll(getAwaitingSignIn());
        return pending;
    }

    /**
     * Exists only to log each raw reply before Volley's normal JSON parsing; parseNetworkResponse
     * runs on a Volley worker thread, not the main thread.
     */
    private class MyJsonObjectRequest extends JsonObjectRequest {
        public MyJsonObjectRequest(int method, String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        public MyJsonObjectRequest(String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // The body carries the session, so only its size is logged
            Log.d("NETW", "RESPONSE: " + response.statusCode + ", " + response.data.length + " bytes");
            return super.parseNetworkResponse(response);
        }
    }
}
