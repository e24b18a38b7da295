/*
 * Builds the ongoing notification that puts a service into the foreground. A service calls
 * O.createNotification on API 26 and later, which creates the channel first, or
 * PreO.createNotification below that. Both take the title, text and icon from resources and attach
 * a PendingIntent that opens MainActivity. Both then call startForeground with
 * ONGOING_NOTIFICATION_ID. The caller picks the variant; nothing here checks the API level.
 */
package com.cysarel.appsecurity.security;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.cysarel.appsecurity.MainActivity;
import com.cysarel.appsecurity.R;

import java.util.Random;

public class HandleNotifications {

    public static final int SMALL_ICON = R.drawable.notification_tranparent;
    public static final int STOP_ACTION_ICON = R.drawable.notification_tranparent;
    /**
     * Picked once when the class loads, from 0 to 99999, so it stays the same for the process but
     * differs between processes.
     */
    public static final int ONGOING_NOTIFICATION_ID = getRandomNumber();



    //Sets the intent launched when taping the notification to the main activity
    private static PendingIntent getLaunchActivityPI(Service service) {
        Intent intent = new Intent(service, MainActivity.class);
        return PendingIntent.getActivity(service, getRandomNumber(), intent, 0);
    }

    @NonNull
    private static String getNotificationContent(Service service) {
        return service.getString(R.string.notification_text_content);
    }

    @NonNull
    private static String getNotificationTitle(Service service) {
        return service.getString(R.string.notification_text_title);
    }

    @NonNull
    private static String getNotificationStopActionText(Service service) {
        return service.getString(R.string.notification_stop_action_text);
    }


    /**
     * From API 26 onwards a channel is needed to dispatch the notifications to.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static class O {

        /**
         * A fixed id, so each new process reuses the channel and the user's settings for it.
         */
        public static final String CHANNEL_ID = "security_service";
        /**
         * The channel is created before the notification is built, so the builder gets an existing
         * channel id.
         */
        public static void createNotification(Service service) {
            Notification notification =
                    buildNotification(
                            service,
                            createChannel(service)
                    );
            service.startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

        private static Notification buildNotification(Service service, String channelId) {
            PendingIntent pendingIntent = getLaunchActivityPI(service);
            return new Notification.Builder(service, channelId)
                    .setContentTitle(getNotificationTitle(service))
                    .setContentText(getNotificationContent(service))
                    .setSmallIcon(SMALL_ICON)
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.BigTextStyle())
                    .build();
        }

        @NonNull
        private static String createChannel(Service service) {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            // Android lets the user change this later; recreating a channel with an existing id
            // does not reset the user's importance setting.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Playback channel", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            return CHANNEL_ID;
        }

    }

    /**
     * Builds the foreground notification with the compat builder for API levels below 26.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static class PreO {
        /**
         * Uses the compat builder without a channel id, since channels don't exist below API 26.
         */
        public static void createNotification(Service service) {
            PendingIntent pendingIntent = getLaunchActivityPI(service);
            Notification notification;

            notification =
                    new NotificationCompat.Builder(service)
                            .setContentTitle(getNotificationTitle(service))
                            .setContentText(getNotificationContent(service))
                            .setSmallIcon(SMALL_ICON)
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();

            service.startForeground(ONGOING_NOTIFICATION_ID, notification);
        }
    }
    /**
     * A new Random on each call; the result lies in 0 to 99999 inclusive.
     */
    private static int getRandomNumber(){
        Random rand = new Random();
        return rand.nextInt(100000);
    }
}
