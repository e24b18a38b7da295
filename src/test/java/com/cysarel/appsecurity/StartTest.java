/*
 * Checks app start-up under Robolectric: signing in lands on an open MainActivity, cancelling the
 * sign-in screen finishes LaunchActivity, and SecurityService goes to the foreground on a START
 * command and stops itself on a STOP command.
 */
package com.cysarel.appsecurity;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.cysarel.appsecurity.security.Command;
import com.cysarel.appsecurity.security.SecurityIntentBuilder;
import com.cysarel.appsecurity.security.SecurityService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signInLeadsToMainActivity() {
        MainActivity main = AppHost.launchAndSignIn("guard@example.com", "Sam").get();
        // The current user's uid must equal the one the auth maps from the address used to sign
        // in.
        assertEquals(FirebaseAuth.uidForEmail("guard@example.com"), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void backingOutOfSignInFinishes() {
        // Signing out first leaves LaunchActivity with no user, so it starts the sign-in screen
        // for a result.
        FirebaseAuth.getInstance().signOut();
        AppHost.startSecurityService();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent signInIntent = shadowOf(launch).getNextStartedActivityForResult().intent;
        // A cancelled result from the sign-in screen must finish LaunchActivity instead of leaving
        // it open.
        shadowOf(launch).receiveResult(signInIntent, Activity.RESULT_CANCELED, null);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void serviceStartsInForegroundAndStops() {
        AppHost.startSecurityService();
        Intent start = new SecurityIntentBuilder(RuntimeEnvironment.getApplication()).setCommand(Command.START).build();
        // Start ids 1 and 2 go to the same controller, so STOP reaches the instance that went to
        // the foreground.
        ServiceController<SecurityService> controller = Robolectric.buildService(SecurityService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        controller.withIntent(new SecurityIntentBuilder(RuntimeEnvironment.getApplication()).setCommand(Command.STOP).build()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
