// Stand-in for the Firebase Cloud Messaging service base (push delivery can't be had here): each intent delivered to the service becomes a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A started service: every intent delivered to it (action com.google.firebase.MESSAGING_EVENT)
 * is turned into a RemoteMessage from its extras and handed to onMessageReceived. The extra
 * EXTRA_FROM is the sender, EXTRA_NOTIFICATION_TITLE and EXTRA_NOTIFICATION_BODY the notification
 * (a message carries one when either is there), every other extra a data entry.
 */
public class FirebaseMessagingService extends Service {
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_NOTIFICATION_TITLE = "notification.title";
    public static final String EXTRA_NOTIFICATION_BODY = "notification.body";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (key.equals(EXTRA_FROM) || key.equals(EXTRA_NOTIFICATION_TITLE) || key.equals(EXTRA_NOTIFICATION_BODY)) continue;
                data.put(key, String.valueOf(extras.get(key)));
            }
            String title = extras.getString(EXTRA_NOTIFICATION_TITLE);
            String body = extras.getString(EXTRA_NOTIFICATION_BODY);
            RemoteMessage.Notification notification =
                    title == null && body == null ? null : new RemoteMessage.Notification(title, body);
            // Runs on the main thread here; Firebase calls this on a background thread.
            onMessageReceived(new RemoteMessage(extras.getString(EXTRA_FROM), data, notification));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Never called here, unlike Firebase on token refresh.
     */
    public void onNewToken(String token) {
    }
}
