/*
 * Tests the guard's session as reached from MainActivity, seeding the database with writes and
 * checking it with single-value reads. Each write and read idles the main looper for 100 ms so
 * listeners run before the next step. The invitation tests open GuardInvitationActivity from the
 * Sites button, switch to the Invites tab and swipe a row with real touch events: right accepts,
 * left declines. The passcode tests press Settings or Exit, answer PasscodeActivity and hand its
 * result back. The settings codes live under devices/DEVICE_ID. A settings change is saved when
 * SettingsActivity pauses.
 */
package com.cysarel.appsecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.helper.AppConstants;
import com.google.android.material.tabs.TabLayout;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.security.Command;
import com.cysarel.appsecurity.security.SecurityIntentBuilder;
import com.cysarel.appsecurity.security.SecurityService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guard's session as MainActivity reaches it: invitations and sites, settings and exit behind
 * the device's codes, and a setting saved.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void acceptingAnInvitationMakesHimGuardOfTheSite() {
        MainActivity main = AppHost.launchAndSignIn("accept@example.com", "Ann").get();
        String uid = FirebaseAuth.uidForEmail("accept@example.com");
        // The invitation is written on both sides, the user's and the complex's, as acceptance
        // must clear both.
        write("users/" + uid + "/invitedAsGuard/cx-accept", "Accept Court");
        write("complexes/cx-accept/invitedAsGuard/" + uid, "accept@example.com");

        GuardInvitationActivity sites = openSites(main);
        RecyclerView invites = showInvites(sites);
        assertEquals(1, invites.getAdapter().getItemCount());
        // +1 swipes right, which accepts.
        swipe(sites, invites, +1);

        // read returns null for a path with no data, so these show the nodes were removed.
        assertNull(read("users/" + uid + "/invitedAsGuard"));
        assertNull(read("complexes/cx-accept/invitedAsGuard"));
        assertEquals("Accept Court", read("users/" + uid + "/guardComplexes/cx-accept"));
        assertEquals("accept@example.com", read("complexes/cx-accept/guards/" + uid));
        // The child listeners move it from one list to the other.
        assertEquals(0, invites.getAdapter().getItemCount());
        // The accepted site moves from the Invites list to the Sites list without reopening the
        // screen.
        assertEquals(1, ((RecyclerView) sites.findViewById(R.id.Invite_lvSites)).getAdapter().getItemCount());
    }

    @Test
    public void decliningAnInvitationClearsBothSidesOnly() {
        MainActivity main = AppHost.launchAndSignIn("decline@example.com", "Dan").get();
        String uid = FirebaseAuth.uidForEmail("decline@example.com");
        write("users/" + uid + "/invitedAsGuard/cx-decline", "Decline Court");
        write("complexes/cx-decline/invitedAsGuard/" + uid, "decline@example.com");
        // The complex's name is seeded so the test can check that declining leaves the rest of the
        // complex alone.
        write("complexes/cx-decline/name", "Decline Court");

        GuardInvitationActivity sites = openSites(main);
        RecyclerView invites = showInvites(sites);
        swipe(sites, invites, -1);

        assertNull(read("users/" + uid + "/invitedAsGuard"));
        assertNull(read("complexes/cx-decline/invitedAsGuard"));
        // Declining must not create the guard links that accepting creates.
        assertNull(read("users/" + uid + "/guardComplexes"));
        assertNull(read("complexes/cx-decline/guards"));
        assertEquals("Decline Court", read("complexes/cx-decline/name"));
        assertEquals(0, invites.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, sites.findViewById(R.id.Invite_NoInvites).getVisibility());
    }

    @Test
    public void invitationsArrivingWhileThePaneIsPausedAreHeardOnlyAfterResume() {
        MainActivity main = AppHost.launchAndSignIn("paused@example.com", "Pat").get();
        String uid = FirebaseAuth.uidForEmail("paused@example.com");
        ActivityController<GuardInvitationActivity> controller =
                Robolectric.buildActivity(GuardInvitationActivity.class, clickAndGetStarted(main, R.id.btnMainActivity_Sites)).setup();
        idle();
        RecyclerView invites = controller.get().findViewById(R.id.Invite_lvInvites);
        controller.pause();
        write("users/" + uid + "/invitedAsGuard/cx-paused", "Paused Court");
        // Paused, the screen does not hear the write, so the list stays empty.
        assertEquals(0, invites.getAdapter().getItemCount());
        controller.resume();
        idle();
        // After resume the pending invitation is loaded, giving one row.
        assertEquals(1, invites.getAdapter().getItemCount());
    }

    @Test
    public void choosingASiteLogsIntoItAndTheServiceReportsIt() {
        MainActivity main = AppHost.launchAndSignIn("choose@example.com", "Cas").get();
        String uid = FirebaseAuth.uidForEmail("choose@example.com");
        write("complexes/cx-choose/name", "Choose Court");
        write("houses/h-choose-1/complexId", "cx-choose");
        write("houses/h-choose-1/number", "12");
        // A house of another complex is seeded so the house count below proves only the chosen
        // site's houses are loaded.
        write("houses/h-elsewhere/complexId", "cx-elsewhere");
        write("users/" + uid + "/guardComplexes/cx-choose", "Choose Court");
        // Before any site is chosen, the site label shows the not-logged-in text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noLoggedIntoComplex),
                ((TextView) main.findViewById(R.id.txtMainActivity_Site)).getText().toString());
        assertEquals("Cas", ((TextView) main.findViewById(R.id.txtMainActivity_Guard)).getText().toString());

        GuardInvitationActivity sites = openSites(main);
        RecyclerView list = sites.findViewById(R.id.Invite_lvSites);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        assertTrue(sites.isFinishing());
        assertEquals("Choose Court", ((TextView) main.findViewById(R.id.txtMainActivity_Site)).getText().toString());
        // A fresh binding asks the service itself, not the screen, which complex is active.
        SecurityService.SecurityServiceInterface session = GateSite.bindSecurity();
        assertEquals("cx-choose", session.getLoggedIntoComplexId());
        List<House> houses = session.getHouses();
        assertEquals(1, houses.size());
        assertEquals("h-choose-1", houses.get(0).getId());
        // Remembered across restarts: a new service starts logged into it.
        AppHost.startSecurityService();
        assertEquals("cx-choose", GateSite.bindSecurity().getLoggedIntoComplexId());
    }

    @Test
    public void settingsOpenOnlyWithTheSettingsCode() {
        MainActivity main = AppHost.launchAndSignIn("settings@example.com", "Sid").get();
        write("devices/" + AppHost.DEVICE_ID + "/settingsCode", "4321");
        write("devices/" + AppHost.DEVICE_ID + "/exitCode", "8765");
        // Clears activities started during launch so the checks below see only the passcode flow.
        shadowOf(main).clearNextStartedActivities();

        // The exit code at the settings prompt, then Cancel, must each open nothing.
        answerPasscode(main, R.id.btnMainActivity_Settings, AppConstants.SETTINGS_CODE_REQUEST, "8765", false);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        answerPasscode(main, R.id.btnMainActivity_Settings, AppConstants.SETTINGS_CODE_REQUEST, null, true);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Only the settings code opens SettingsActivity, and MainActivity stays open.
        answerPasscode(main, R.id.btnMainActivity_Settings, AppConstants.SETTINGS_CODE_REQUEST, "4321", false);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(AppConstants.SETTINGS, settings.requestCode);
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitStopsTheServiceOnlyWithTheExitCode() {
        MainActivity main = AppHost.launchAndSignIn("exit@example.com", "Eve").get();
        write("devices/" + AppHost.DEVICE_ID + "/settingsCode", "4321");
        write("devices/" + AppHost.DEVICE_ID + "/exitCode", "8765");

        answerPasscode(main, R.id.btnMainActivity_Exit, AppConstants.EXIT_CODE_REQUEST, "4321", false);
        // stopCommandsSent drains the started-services queue, so the count at 722 covers only what
        // the second answer sent.
        assertEquals(0, stopCommandsSent(main));
        assertFalse(main.isFinishing());
        answerPasscode(main, R.id.btnMainActivity_Exit, AppConstants.EXIT_CODE_REQUEST, "8765", false);
        assertEquals(1, stopCommandsSent(main));
        // The right exit code sends one stop command and finishes MainActivity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aChangedSettingLandsInPreferencesDeviceAndUser() {
        AppHost.launchAndSignIn("setting@example.com", "Sol");
        String uid = FirebaseAuth.uidForEmail("setting@example.com");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsActivity settings = controller.get();
        // The name field starts with the first name given at sign-in.
        assertEquals("Sol", ((EditText) settings.findViewById(R.id.settingsUserName)).getText().toString());

        ((EditText) settings.findViewById(R.id.settingsUserName)).setText("Solomon");
        settings.findViewById(R.id.settingsUseFlash).performClick();
        ((Spinner) settings.findViewById(R.id.settingsLaserScanDevice)).setSelection(3);
        idle();
        // Taken before the pause, so a save made during it has lastUpdateDate at least this value.
        long before = System.currentTimeMillis();
        // Pausing is what triggers the save to preferences, the device node and the user node.
        controller.pause();
        idle();

        assertTrue(SharedPreferenceHelper.getUseFlash(settings));
        assertEquals(AppConstants.LASER_SCANNER_ZEBRA, SharedPreferenceHelper.getLaserScanDevice(settings));
        assertEquals("Solomon", read("users/" + uid + "/firstName"));
        assertEquals(AppConstants.LASER_SCANNER_ZEBRA, read("devices/" + AppHost.DEVICE_ID + "/laserScanDevice"));
        assertTrue((Long) read("devices/" + AppHost.DEVICE_ID + "/lastUpdateDate") >= before);
    }

    @Test
    public void scanQualityIsShownAsItsWatcherReadsItWhereTheLocaleWritesACommaForThePoint() {
        AppHost.launchAndSignIn("comma@example.com", "Cor");
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma, but Float.parseFloat accepts only a
        // point; the field must therefore show the value with a point. It must also parse back
        // exactly, with delta 0.
        Locale.setDefault(Locale.GERMANY);
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            idle();
            String shown = ((EditText) settings.findViewById(R.id.settingsBarcodeScanQuality)).getText().toString();
            assertEquals(SharedPreferenceHelper.getBarcodeScanQuality(settings), Float.parseFloat(shown), 0f);
        } finally {
            // The default locale is restored even on failure, so later tests keep their own.
            Locale.setDefault(locale);
        }
    }

    // ---- helpers ----

    private static void idle() {
        // idleFor runs every task due within the next 100 ms, including slightly delayed ones, not
        // just those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    private static Object read(String path) {
        // A one-element array lets the anonymous listener hand the value out.
        Object[] result = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** How many intents started so far ask SecurityService to stop (the same extras SecurityIntentBuilder puts). */
    private static int stopCommandsSent(Activity activity) {
        // The expected extras are built with the same builder the app uses and compared by their
        // string form rather than key by key.
        Bundle stop = new SecurityIntentBuilder(activity).setCommand(Command.STOP).build().getExtras();
        int count = 0;
        // Each getNextStartedService call removes that intent from the queue, so repeated calls
        // count each start once.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            if (SecurityService.class.getName().equals(started.getComponent().getClassName())
                    && started.getExtras() != null && stop.toString().equals(started.getExtras().toString())) count++;
        }
        return count;
    }

    private static Intent clickAndGetStarted(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity also consumes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static GuardInvitationActivity openSites(MainActivity main) {
        Intent intent = clickAndGetStarted(main, R.id.btnMainActivity_Sites);
        assertEquals(GuardInvitationActivity.class.getName(), intent.getComponent().getClassName());
        GuardInvitationActivity sites = Robolectric.buildActivity(GuardInvitationActivity.class, intent).setup().get();
        idle();
        return sites;
    }

    /** Taps the Invites tab (the Sites pane shows first). */
    private static RecyclerView showInvites(GuardInvitationActivity sites) {
        TabLayout tabs = sites.findViewById(R.id.Invites_tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is found by its label, not its position, so reordering the tabs doesn't
            // break it.
            if (sites.getString(R.string.invites).equals(tabs.getTabAt(i).getText().toString())) tabs.getTabAt(i).view.performClick();
        }
        idle();
        // Fails here if the tap did not switch panes, before any row is read.
        assertEquals(View.VISIBLE, sites.findViewById(R.id.Invite_InviteFrame).getVisibility());
        return sites.findViewById(R.id.Invite_lvInvites);
    }

    /** Clicks the button, answers PasscodeActivity with the code (OK) or its Cancel, hands the result back. */
    private static void answerPasscode(MainActivity main, int buttonId, int requestCode, String code, boolean cancel) {
        main.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(requestCode, asked.requestCode);
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, asked.intent).setup().get();
        // Cancel leaves the field empty; otherwise the code is typed and OK pressed.
        if (cancel) {
            ((Button) passcode.findViewById(R.id.btnPasscodeActivity_Cancel)).performClick();
        } else {
            ((EditText) passcode.findViewById(R.id.txtPasscodeActivity_Password)).setText(code);
            ((Button) passcode.findViewById(R.id.btnPasscodeActivity_OK)).performClick();
        }
        // Either button must finish the screen; its result code and intent are then delivered as
        // MainActivity would receive them.
        assertTrue(passcode.isFinishing());
        shadowOf(main).receiveResult(asked.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
        idle();
    }

    /** Swipes the first row of the list right (+1) or left (-1) with the finger, as the guard does. */
    private static void swipe(Activity activity, RecyclerView list, int direction) {
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        // With list width W, a right swipe starts at 0.05W and ten moves of 0.08W end at 0.85W; a
        // left swipe goes from 0.95W to 0.15W.
        float startX = list.getWidth() * (direction > 0 ? 0.05f : 0.95f);
        long downTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        float x = startX;
        for (int step = 1; step <= 10; step++) {
            x = startX + direction * step * list.getWidth() * 0.08f;
            // Moves are 10 ms apart and the lift comes at 110 ms, so the gesture looks like a
            // quick finger stroke.
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 110, MotionEvent.ACTION_UP, x, y, 0));
        // Two seconds of idling let everything the swipe posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
