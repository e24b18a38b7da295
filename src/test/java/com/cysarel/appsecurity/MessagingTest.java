/*
 * Tests GuardMessagingService by building the intent the push client would carry and running the
 * service with it. deliver first resolves which service the app's manifest declares for the
 * messaging action and checks that it is GuardMessagingService, so a manifest change fails the
 * test. A push with a notification title and body must post exactly one notification on the app's
 * default channel, and its content intent must open MainActivity. A push with only data extras
 * must post none.
 */
package com.cysarel.appsecurity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cysarel.appsecurity.messageing.GuardMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push delivered to the service the manifest declares for com.google.firebase.MESSAGING_EVENT.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Test
    public void aPushWithANotificationPostsOneThatOpensMainActivity() {
        Intent push = new Intent(MESSAGING_EVENT);
        push.putExtra(FirebaseMessagingService.EXTRA_FROM, "server");
        push.putExtra(FirebaseMessagingService.EXTRA_NOTIFICATION_TITLE, "Visitor approved");
        push.putExtra(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY, "House 7 let the visitor in");
        // A plain extra reaches the service as a data field beside the notification fields.
        push.putExtra("visitId", "v-push");
        deliver(push);

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Visitor approved", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("House 7 let the visitor in", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The default channel must exist after the push, or the notification would have no channel
        // to post on.
        assertNotNull(manager.getNotificationChannel(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id)));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The content intent must start an activity, not a service or broadcast.
        assertTrue(shadowOf(notification.contentIntent).isActivity());
    }

    @Test
    public void aDataOnlyPushPostsNone() {
        // No notification title or body extras, so the message carries data only.
        Intent push = new Intent(MESSAGING_EVENT);
        push.putExtra(FirebaseMessagingService.EXTRA_FROM, "server");
        push.putExtra("visitId", "v-data");
        deliver(push);

        assertEquals(0, notifications().getAllNotifications().size());
    }

    /** Finds the service declared for the action, as the push client does, and delivers the intent to it. */
    private static void deliver(Intent push) {
        Application app = RuntimeEnvironment.getApplication();
        // The query is limited to the app's own package, so services from other installed packages
        // are not counted.
        List<ResolveInfo> services = app.getPackageManager()
                .queryIntentServices(new Intent(MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
        assertEquals(1, services.size());
        assertEquals(GuardMessagingService.class.getName(), services.get(0).serviceInfo.name);
        // create() then startCommand(flags 0, startId 1) runs onStartCommand with the push intent,
        // as the system would on delivery.
        Robolectric.buildService(GuardMessagingService.class, push).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
