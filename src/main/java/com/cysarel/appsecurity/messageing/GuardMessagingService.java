/*
 * Receives Firebase Cloud Messaging messages and turns any notification payload into a system
 * notification that opens MainActivity when tapped. onMessageReceived logs the sender and
 * payloads, then hands the notification title and body to sendNotification. sendNotification
 * builds the notification on the channel id taken from resources, creates that channel on Android
 * O and later, and posts it under an id derived from the current time. Messages with only a data
 * payload are logged but never shown.
 */
package com.cysarel.appsecurity.messageing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cysarel.appsecurity.MainActivity;
import com.cysarel.appsecurity.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class GuardMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AppMessagingService";

    @Override
    public void onNewToken(String token) {
        // Only defers to the base class; the new token is not stored or sent anywhere in this
        // service.
        super.onNewToken(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each Log.d here is guarded by isLoggable, so message senders and contents reach the log
        // only when the debug level is enabled for TAG.
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Title and body are passed through as received, so either may be null if the payload
            // omits it.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, activities above an existing MainActivity in the task are finished
        // instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used only once; the request code is the same
        // fixed 0 for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset its importance, so
            // repeating this for every notification is allowed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        String timestamp = String.valueOf(new Date().getTime() );
        // The id is the last five digits of the current millisecond count, e.g. a count ending in
        // ...12345 gives id 12345. Ids therefore stay within 0 to 99999 and repeat every 100
        // seconds, and a repeated id replaces the notification already shown under it.
        int id = Integer.valueOf(timestamp.substring(timestamp.length() - 5));
        notificationManager.notify(id, notificationBuilder.build());
    }
}
