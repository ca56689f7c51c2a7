// Stand-in for Firebase's RemoteMessage (the push service's client library is not served at this
// API): a data message read from the extras of the delivered intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    /**
     * "from" and "google.message_id" are the sender and the id; every other string extra is data.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("google.message_id")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Data messages carry no notification payload.
     */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
