/*
 * Receives a broadcast that carries a built Notification and its id under the two extra keys
 * below, and posts it through the system NotificationManager.
 */
package com.valtezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that posts the notification carried by the received intent.
 */
public class MyNotificationPublisher extends BroadcastReceiver {
    public static String notificationIdExtra = "notification_id";
    public static String notificationExtra = "notification";

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService
                        (Context.NOTIFICATION_SERVICE);
        Notification n =
                intent.getParcelableExtra(notificationExtra);

        // A missing id defaults to 0, and posting again with the same id replaces the notification
        // already shown.
        int notificationId = intent.getIntExtra(notificationIdExtra, 0);
        notificationManager.notify(notificationId, n);
    }
}
