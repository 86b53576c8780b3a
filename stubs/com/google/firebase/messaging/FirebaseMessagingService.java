// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging; no registry serves it).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of the app's push service; a test hands it a RemoteMessage or a token as Firebase would. */
public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
