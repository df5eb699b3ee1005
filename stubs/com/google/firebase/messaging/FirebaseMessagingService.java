// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain service whose two
// callbacks a test or the start calls with a message (new RemoteMessage(data)) or a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
