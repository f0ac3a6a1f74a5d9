// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a data message, its
// key-value pairs taken from the extras that the push host delivers.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) for (String key : extras.keySet()) data.put(key, extras.getString(key));
    }

    public Map<String, String> getData() {
        return data;
    }
}
