// Stand-in for Google Play services' GoogleSignIn: the account chosen in a sign-in result is kept
// as the last signed-in account (in SharedPreferences, so a restart keeps it) until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class GoogleSignIn {
    private static final String PREFERENCES = "google_sign_in";
    // Keys of the result intent's extras and of the kept account alike
    private static final String ID = "id";
    private static final String EMAIL = "email";
    private static final String NAME = "displayName";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return account(preferences.getString(ID, null), preferences.getString(EMAIL, null),
                preferences.getString(NAME, null));
    }

    /**
     * The task is complete: it holds the account of a result made by resultIntent, which is then
     * the last signed-in account, or fails with an ApiException (cancelled) for any other result,
     * a null one included.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(ID) == null)
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));

        String id = data.getStringExtra(ID);
        String email = data.getStringExtra(EMAIL);
        String displayName = data.getStringExtra(NAME);
        ActivityThread.currentApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ID, id)
                .putString(EMAIL, email)
                .putString(NAME, displayName)
                .apply();
        return Tasks.forResult(account(id, email, displayName));
    }

    /**
     * The result of the sign-in intent when the person (or the run) chose this account. Not
     * called by the app: a test or the start hands it back to the activity.
     */
    public static Intent resultIntent(String id, String email, String displayName) {
        return new Intent()
                .putExtra(ID, id)
                .putExtra(EMAIL, email)
                .putExtra(NAME, displayName);
    }

    static void forget(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * The account's id token is the JSON text {"sub": id, "email": email, "name": displayName},
     * which the game-server stand-in takes as that account. Null without an id.
     */
    private static GoogleSignInAccount account(String id, String email, String displayName) {
        if (id == null)
            return null;

        LinkedHashMap<String, String> claims = new LinkedHashMap<>();
        claims.put("sub", id);
        claims.put("email", email);
        claims.put("name", displayName);
        String idToken = new JSONObject(claims).toString();
        // The library's own account class (play-services-base), made through its package-private
        // constructor: version, id, id token, email, display name, photo, server auth code,
        // expiry in seconds, obfuscated id, granted scopes, given name, family name.
        return new GoogleSignInAccount(1, id, idToken, email, displayName, null, null,
                Long.MAX_VALUE, id, new ArrayList<>(), null, null);
    }
}
