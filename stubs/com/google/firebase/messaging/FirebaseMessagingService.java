// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService (the push host's
// side of the app's push service; the real AAR needs Play services packages that are not served). The host starts
// the service that the manifest registers for com.google.firebase.MESSAGING_EVENT: an intent with the action NEW_TOKEN
// hands on a new registration id (extra "token"), any other intent a data message (its extras). Each runs on a worker
// thread, as the host runs them, and the service then stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
                else onMessageReceived(new RemoteMessage(intent.getExtras()));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
