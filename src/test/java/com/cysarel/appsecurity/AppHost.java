package com.cysarel.appsecurity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cysarel.appsecurity.security.SecurityService;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for tests and runs: gives the device an ANDROID_ID, creates
 * SecurityService and hands its binder to every bindService, and drives the sign-in screen.
 */
public final class AppHost {
    public static final String DEVICE_ID = "device-1";

    private AppHost() {}

    public static SecurityService startSecurityService() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service is built, so anything reading ANDROID_ID while it is created sees
        // DEVICE_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        SecurityService service = Robolectric.buildService(SecurityService.class).create().get();
        // Makes every bindService for SecurityService connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SecurityService.class), service.onBind(new Intent()));
        // Paho's MqttService, which MqttAndroidClient binds, as Android would create it
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        // Matched by intent, so bindings to MqttService get this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MqttService.class),
                new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        return service;
    }

    /** Starts the app as the launcher does and signs in on the stand-in screen; returns MainActivity. */
    public static ActivityController<MainActivity> launchAndSignIn(String email, String name) {
        // Starts signed out. The next lines expect LaunchActivity to start the sign-in screen for
        // a result.
        FirebaseAuth.getInstance().signOut();
        SecurityService service = startSecurityService();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent signInIntent = shadowOf(launch).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        // The form's fields are found by their tags: email, name and signIn.
        View root = signIn.findViewById(android.R.id.content);
        ((EditText) root.findViewWithTag("email")).setText(email);
        ((EditText) root.findViewWithTag("name")).setText(name);
        ((Button) root.findViewWithTag("signIn")).performClick();
        // Hands the sign-in screen's result back to LaunchActivity, as Android does when that
        // screen finishes.
        shadowOf(launch).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Android calls onBind when the first screen binds: MainActivity, after the sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SecurityService.class), service.onBind(new Intent()));
        // The activity LaunchActivity started after receiving the sign-in result.
        Intent main = shadowOf(launch).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Runs main-thread tasks posted during setup before the controller is returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
