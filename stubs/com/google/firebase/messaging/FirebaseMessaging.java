// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: this installation's push token, a
// random id made once and kept in SharedPreferences. Nothing is pushed to it.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging";
    private static final String TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The task is complete.
     */
    public Task<String> getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }
}
