package com.cysarel.appsecurity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.security.SecurityService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A site seeded through the database client (complex with flags, one house, the guard's
 * guardComplexes), a guard signed in on MainActivity and logged into it, and the reads and
 * picker answers the visit tests share.
 */
public final class GateSite {
    /**
     * Fresh ids per site keep the complexVisits and complexExits listings read by onlyChild free
     * of other sites' entries.
     */
    public final String complexId = "c" + UUID.randomUUID().toString().replace("-", "");
    public final String houseId = "h" + UUID.randomUUID().toString().replace("-", "");
    final String uid;
    public final MainActivity main;
    final SecurityService.SecurityServiceInterface security;

    /**
     * @param complex the complex's children (flags, captureItems); name is added
     * @param autoApprove the house's parameters/autoApproveVisit
     */
    public GateSite(String email, Map<String, Object> complex, boolean autoApprove) {
        main = AppHost.launchAndSignIn(email, "Sam").get();
        // The uid is derived from the email, so it must be the same address that was just signed
        // in.
        uid = FirebaseAuth.uidForEmail(email);
        Map<String, Object> update = new HashMap<>();
        // This puts into the caller's map, so the map must be mutable; flags returns a HashMap.
        complex.put("name", "Oak Estate");
        update.put("complexes/" + complexId, complex);
        update.put("houses/" + houseId + "/number", "12");
        update.put("houses/" + houseId + "/street", "Oak Road");
        update.put("houses/" + houseId + "/complexId", complexId);
        update.put("houses/" + houseId + "/parameters/autoApproveVisit", autoApprove);
        update.put("users/" + uid + "/guardComplexes/" + complexId, "Oak Estate");
        // Everything is seeded in one multi-path update, then the looper is idled so the writes
        // land before the service loads the complex.
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        ShadowLooper.idleMainLooper();
        security = bindSecurity();
        // This must run after seeding, so the service finds this house under the complex.
        security.changeComplex(complexId);
        // Idled so the complex's data has loaded before the permission requests are drained below.
        ShadowLooper.idleMainLooper();
        // The location permission request MainActivity makes is left unanswered
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    public static Map<String, Object> flags(String... names) {
        Map<String, Object> complex = new HashMap<>();
        for (String name : names) complex.put(name, true);
        return complex;
    }

    static SecurityService.SecurityServiceInterface bindSecurity() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous connection hand the binder out. The connection is
        // delivered on the main looper, hence the idle before reading it.
        final SecurityService.SecurityServiceInterface[] binder = new SecurityService.SecurityServiceInterface[1];
        app.bindService(new Intent(app, SecurityService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = (SecurityService.SecurityServiceInterface) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        assertNotNull(binder[0]);
        return binder[0];
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    public static DataSnapshot read(String path) {
        // The snapshot arrives through the main looper. A path with no data still yields a
        // snapshot, one whose exists() is false.
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    /** The id of the one visit (or exit) listed under complexVisits (complexExits) of this site. */
    public String onlyChild(String listing) {
        DataSnapshot snapshot = read(listing + "/" + complexId);
        String id = null;
        int count = 0;
        for (DataSnapshot child : snapshot.getChildren()) {
            id = child.getKey();
            count++;
        }
        // Zero or several children both give null, so a test fails rather than silently picking
        // one of them.
        return count == 1 ? id : null;
    }

    /** Clicks a MainActivity button and returns what it started for a result. */
    public ShadowActivity.IntentForResult click(int buttonId) {
        main.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        // Null when the click started nothing for a result.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Hands a picker's answer back to MainActivity, as the screen does when it finishes. */
    void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    /** Hands back what a finished screen set as its result. */
    public void answer(ShadowActivity.IntentForResult started, Activity screen) {
        // Passes on whatever the screen set with setResult; the result code is cancelled if it set
        // none.
        answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A JPEG in CharlieTempImages under the name, as the camera screens save it. */
    static void savePhoto(String fileName) throws Exception {
        // An 8 by 8 bitmap is enough to produce a real JPEG file.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        new ImageHelper(RuntimeEnvironment.getApplication()).setDirectoryName(AppConstants.CHARLIE_TEMP_IMAGE_DIRECTORY)
                .setFileName(fileName).save(out.toByteArray());
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. It never fails by itself; the caller's
        // assertion reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle delivers callbacks posted during the final check.
        ShadowLooper.idleMainLooper();
    }
}
