// Stand-in for Google Play services' GoogleSignInClient: the sign-in intent and sign-out. There is
// no account picker; see GoogleSignIn for the result that a run hands back.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /**
     * To be started for a result; no activity answers it, so the result (GoogleSignIn.resultIntent)
     * is handed back by whoever runs the app.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }

    /**
     * Forgets the last signed-in account; the task is already complete.
     */
    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
