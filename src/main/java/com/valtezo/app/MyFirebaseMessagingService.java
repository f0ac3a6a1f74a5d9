package com.valtezo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.net.URL;
import java.util.Map;

/**
 * The app's push service. A new registration id is kept as "did" and sent to the backend when
 * somebody is signed in. A data message is saved for the Notifications screen and shown in the
 * shade. Its fields: title, body, image (a URL or empty), page (the saved row's type: "1" post,
 * "3" gym, "4" link), screen (what a tap on the notification opens: 0, 1, 3 or 4), id (the post,
 * gym or group id, or the link for page "4") and name (the group's name for screen 1).
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        AppController controller = AppController.getInstance();
        controller.preferencesEditor.putString("did", token);
        controller.preferencesEditor.putBoolean("update_did", false);
        controller.preferencesEditor.commit();
        if (controller.preferences.getBoolean("login", false))
            controller.updateDeviceId();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String image = data.get("image");
        Bitmap picture = null;
        if (image != null && !image.isEmpty()) {
            try {
                picture = BitmapFactory.decodeStream(new URL(image).openStream());
            } catch (Exception e) {
                AppController.logMessage("Exception", e.toString());
            }
        }
        AppController.getInstance().saveNotification(data.get("body"), data.get("id"), data.get("title"), image, data.get("page"));
        AppController.getInstance().showNotification(data.get("title"), data.get("body"), picture, data.get("id"), data.get("name"), Integer.parseInt(data.get("screen")));
    }
}
