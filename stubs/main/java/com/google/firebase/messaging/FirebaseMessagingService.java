// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (deliveries need Google's
// servers): FCM's part, handing over a message or a new token, is done by calling these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

public class FirebaseMessagingService extends Service {
    @Override public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
