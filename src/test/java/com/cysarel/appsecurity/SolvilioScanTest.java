/*
 * Tests SolvilioBarcodeCaptureActivity and the reader SDK under Robolectric with a fake back
 * camera. The screen tests open the activity with a unique complex id, drive its preview surface
 * and camera callbacks, and read its message text, polling with waitFor wherever camera or decoder
 * threads must catch up. The NFC test goes through MainActivity's scan button with the third-party
 * scanner flag set, returns the tag from the scan screen, and checks the visit written after
 * submit. The remaining tests attach a ReaderDevice to a bare activity's FrameLayout to check
 * connection and permission states, the volume-key trigger after a reconnect, and the
 * command/reply codes of its DataManSystem.
 */
package com.cysarel.appsecurity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.Visit;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.manateeworks.CameraManager;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * SolvilioBarcodeCaptureActivity on the phone camera through the com.solvilio reader SDK, as
 * MainActivity opens it ("BarcodeType", "Complex"; the NFC tag from MainActivity's own button),
 * and the SDK's command/reply protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class SolvilioScanTest {
    /**
     * Each test reads permissions and results through this application's shadow, so grants made
     * here are the ones the screen sees.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by open or by the NFC test so leaveScreen can pause and stop that screen; it stays null
     * in the tests that only build a reader.
     */
    private ActivityController<SolvilioBarcodeCaptureActivity> mScreen;
    /**
     * The preview container of the last connectedReader; the volume-key test counts its children
     * to see whether the preview was built.
     */
    private FrameLayout mContainer;

    @Before
    public void backCamera() {
        // Runs before every test: without a registered camera the shadow camera has nothing to
        // open, so camera id 0 is registered as back-facing with a 90 degree sensor orientation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Leaving the screen disconnects its reader, which resets the SDK's shared preview state. */
    @After
    public void leaveScreen() {
        // Tests that never opened a screen leave mScreen null and are skipped here; the
        // connectedReader tests disconnect their own readers.
        if (mScreen != null) mScreen.pause().stop();
    }

    private static String uniqueId(String prefix) {
        // A UUID string has its first hyphen at index 8, so this appends eight hex digits, e.g.
        // "c" becomes a nine-character id, keeping each run's complex or site apart from earlier
        // ones.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private ActivityController<SolvilioBarcodeCaptureActivity> open(String barcodeType) {
        // The security service is started before the screen is built.
        AppHost.startSecurityService();
        Intent intent = new Intent(mApp, SolvilioBarcodeCaptureActivity.class)
                .putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, barcodeType)
                .putExtra(AppConstants.INTENT_PARAM_COMPLEX, uniqueId("c"));
        // setup runs create, start and resume; idling the main looper afterwards lets work the
        // screen posted during those steps run before the test asserts.
        mScreen = Robolectric.buildActivity(SolvilioBarcodeCaptureActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return mScreen;
    }

    private static String message(Activity screen) {
        // The status line the tests check, such as "Started scanning", "Stopped scanning" or "Bad
        // scan, trying again".
        return ((TextView) screen.findViewById(R.id.txtSolvilio_message)).getText().toString();
    }

    /** The camera opens on timer threads and decodes on its own threads: waits for them. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; idling the main looper on each pass runs
        // callbacks the background threads posted there, which the condition may depend on. fail
        // throws, so the loop ends on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static SurfaceView findSurface(View view) {
        // Depth-first search that returns the first SurfaceView in child order, or null when the
        // subtree holds none.
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An NV21 preview frame showing a QR code with the text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // QRCodeWriter returns a matrix of at least the 300 by 300 asked for, with its quiet zone
        // inside.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter size, so a
        // 640 by 480 frame takes 460800 bytes, of which the first 307200 are luma.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the image stays grey; only the luma bytes are rewritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        // Centres the code: a 300-wide code in a 640-wide frame gives left = 170. If the frame is
        // smaller than the code these go negative and the code is cropped at the frame's edges.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight()
                        && code.get(x - left, y - top);
                // Dark modules become luma 0 and everything else, including the margin around the
                // code, becomes 255.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void connectsShowsThePreviewAndCameraReadsStopAtTheLicenceCheck() throws Exception {
        // Granted before the screen is built, so it connects straight away instead of asking for
        // the permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        SolvilioBarcodeCaptureActivity screen = open(AppConstants.SCAN_CHARLIE_QRCODE).get();
        assertEquals(screen.getString(R.string.scanQRCode), ((TextView) screen.findViewById(R.id.txtSolvilio_title)).getText().toString());
        assertEquals("Started scanning", message(screen));
        // Its SET commands reached the decoder and the camera: QR on, focus time 5 s.
        assertEquals(1, com.manateeworks.BarcodeScanner.MWBgetActiveCodes() & 1);
        assertEquals(5000, CameraManager.REFOCUSING_DELAY);

        // The preview is in the screen's container; Android creates its surface.
        ViewGroup container = screen.findViewById(R.id.Solvilio_Layout);
        SurfaceView surface = findSurface(container);
        assertNotNull(surface);
        // The preview box, laid out after the screen, takes the container's size.
        View box = container.getChildAt(0);
        assertTrue(container.getWidth() > 0 && container.getHeight() > 0);
        assertEquals(container.getWidth() + "x" + container.getHeight(), box.getWidth() + "x" + box.getHeight());
        // Reporting a 640 by 480 surface change is what lets the camera open; the wait below
        // covers the timer thread that opens it and starts the preview.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
        waitFor("the camera preview", () -> CameraManager.get().camera != null && shadowOf(CameraManager.get().camera).isPreviewing());
        Camera camera = CameraManager.get().camera;

        // A frame with a readable QR code: the decoder is unregistered and decodes nothing.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized from the camera's own preview size so its length matches what the
        // preview callback expects.
        shadowOf(camera).invokePreviewCallback(qrFrame("{\"preapprovalId\":\"p-1\"}", size.width, size.height));
        // Gives the decoder threads time to handle the frame before the test checks that no result
        // finished the screen.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        // The scan times out as a bad read; the screen tries again.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        waitFor("the bad read", () -> message(screen).equals("Bad scan, trying again"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void scanningGoesOnWhenTheScreenWasOnlyPaused() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        SolvilioBarcodeCaptureActivity screen = open(AppConstants.SCAN_MOTOR_VEHICLE).get();
        assertEquals("Started scanning", message(screen));

        // A dialog partly covers the screen, then goes.
        mScreen.pause().resume();
        ShadowLooper.idleMainLooper();

        // The reader is read from the private field mReader, because the screen offers no other
        // way to reach it.
        ReaderDevice reader = ReflectionHelpers.getField(screen, "mReader");
        assertEquals(ConnectionState.Connected, reader.getConnectionState());
    }

    @Test
    public void withoutTheCameraPermissionItAsksAndConnectsOnceGranted() {
        // No camera grant here, so the screen shows "Stopped scanning" and asks for CAMERA.
        SolvilioBarcodeCaptureActivity screen = open(AppConstants.SCAN_MOTOR_VEHICLE).get();
        assertEquals("Stopped scanning", message(screen));
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // The grant is made on the application first, then the result is delivered with the
        // request code the screen itself used, as the system would.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        assertEquals("Started scanning", message(screen));
        // Once connected, the preview has been built inside the Solvilio_Layout container.
        assertNotNull(findSurface(screen.findViewById(R.id.Solvilio_Layout)));
    }

    @Test
    public void nfcTagOnTheScreenMainActivityOpensGoesIntoTheVisit() {
        // The tag id as BaseActivity keys it: reversed hex.
        String tagHex = "c3b2a104";
        // The id bytes 04 a1 b2 c3 read last to first give c3 b2 a1 04, the tagHex the passport
        // entry is stored under.
        byte[] tagId = {0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3};
        GateSite site = new GateSite("solvilio-" + uniqueId("g") + "@example.com", GateSite.flags("captureQrCode"), true);
        String preApprovalId = VisitFlowTest.seedPreApproval(site, 8642, "Lee Park");
        Map<String, Object> passport = new HashMap<>();
        passport.put("preapprovalId", preApprovalId);
        // The passport record maps the tag to the seeded pre-approval; the visit should take its
        // name from that pre-approval.
        FirebaseDatabase.getInstance().getReference("passport").child(tagHex).setValue(passport);
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // With this device flag set, MainActivity's scan button starts
        // SolvilioBarcodeCaptureActivity, as the assertion below checks.
        GateSite.write("devices/" + AppHost.DEVICE_ID + "/thirdPartyScanner", true);
        // The finally block clears the flag even when an assertion fails, so it does not carry
        // into later tests.
        try {
            VisitFlowTest.chooseDestination(site);
            ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_ScanQrCode);
            assertEquals(SolvilioBarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
            mScreen = Robolectric.buildActivity(SolvilioBarcodeCaptureActivity.class, started.intent).setup();
            ShadowLooper.idleMainLooper();

            // A mock tag with the given id, one technology of value 1 and an empty extras bundle
            // for it.
            Tag tag = Tag.createMockTag(tagId, new int[] {1 /* NfcA */}, new Bundle[] {new Bundle()}, 0L);
            mScreen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
            ShadowLooper.idleMainLooper();

            Activity screen = mScreen.get();
            assertTrue(screen.isFinishing());
            // 0 is the value of Activity.RESULT_CANCELED, yet the result intent still carries the
            // scanned code.
            assertEquals(0, shadowOf(screen).getResultCode());
            BarcodeResultCharlieQrCode code = shadowOf(screen).getResultIntent().getParcelableExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT);
            assertEquals(tagHex, code.getQrCode().getPassportId());
            // Hands the scan screen's result back to MainActivity for the intent it started, then
            // submits the visit.
            site.answer(started, screen);
            site.click(R.id.btnMainActivity_Submit);
        } finally {
            GateSite.write("devices/" + AppHost.DEVICE_ID + "/thirdPartyScanner", null);
        }
        // The site's complexVisits should hold exactly one visit; its key locates the stored
        // visit.
        Visit visit = new Visit(GateSite.read("visits/" + site.onlyChild("complexVisits")));
        assertEquals(preApprovalId, visit.getPreapprovalIdForVisit());
        assertEquals(tagHex, visit.getExternalRef());
        assertEquals("Lee Park", visit.getName());
    }

    private ReaderDevice connectedReader(List<Throwable> errors, int previewOptions) {
        // A plain activity hosts the reader, so these tests exercise the SDK without the app's
        // capture screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mContainer = new FrameLayout(activity);
        activity.setContentView(mContainer);
        // previewOptions is a bit mask passed straight through; the container is where the reader
        // puts its camera preview.
        ReaderDevice reader = ReaderDevice.getPhoneCameraDevice(activity, 0, previewOptions, mContainer);
        // The callback adds null on success or the connect error, so the list grows by one entry
        // per connect call.
        reader.connect((device, error) -> errors.add(error));
        ShadowLooper.idleMainLooper();
        return reader;
    }

    @Test
    public void connectingReportsTheCameraPermissionExceptionUntilGranted() {
        List<Throwable> errors = new ArrayList<>();
        ReaderDevice reader = connectedReader(errors, 1);
        // Without the grant the first connect reports CameraPermissionException and leaves the
        // reader disconnected and unavailable.
        assertTrue(errors.get(0) instanceof CameraPermissionException);
        assertEquals(ConnectionState.Disconnected, reader.getConnectionState());
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, reader.getAvailability());

        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // Reconnecting the same reader after the grant adds a second, null entry, which is checked
        // as errors.get(1).
        reader.connect((device, error) -> errors.add(error));
        ShadowLooper.idleMainLooper();
        assertNull(errors.get(1));
        assertEquals(ConnectionState.Connected, reader.getConnectionState());
        assertEquals(ReaderDevice.Availability.AVAILABLE, reader.getAvailability());
        reader.disconnect();
    }

    @Test
    public void volumeKeyStillTriggersTheReaderAfterAReconnect() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // Preview options 1 (zoom hidden, as on the screen) and 4: the volume keys are its trigger.
        ReaderDevice reader = connectedReader(new ArrayList<>(), 1 | 4);
        reader.disconnect();
        // A null callback is accepted; this test only checks what the reconnected reader does.
        reader.connect(null);
        ShadowLooper.idleMainLooper();

        // The key pulls the trigger: the camera preview is built in the container.
        assertEquals(0, mContainer.getChildCount());
        // dispatchKeyEvent returning true shows the key was consumed as a trigger rather than
        // passed on.
        assertTrue(((Activity) mContainer.getContext()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        ShadowLooper.idleMainLooper();
        assertEquals(1, mContainer.getChildCount());
        reader.disconnect();
    }

    @Test
    public void commandsAreAnsweredAsTheProtocolSays() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ReaderDevice reader = connectedReader(new ArrayList<>(), 1);
        DataManSystem system = reader.getDataManSystem();

        // A SET is answered with no error, and a GET gives back the value set.
        assertEquals(0, system.sendCommand("SET DECODER.EFFORT 4").getResponseCode());
        assertEquals("4", system.sendCommand("GET DECODER.EFFORT").getPayload());
        // Turning PDF417 on through the reader API is visible to GET SYMBOL.PDF417, while
        // MicroPDF417 stays OFF.
        reader.setSymbologyEnabled(ReaderDevice.Symbology.PDF417, true, null);
        assertEquals("ON", system.sendCommand("GET SYMBOL.PDF417").getPayload());
        assertEquals("OFF", system.sendCommand("GET SYMBOL.MICROPDF417").getPayload());
        // Answered by the connector itself.
        assertEquals("MX-Mobile", system.sendCommand("GET DEVICE.TYPE").getPayload());

        // An unknown command is answered 101, a value out of range 102.
        assertEquals(101, system.sendCommand("SET SCANNER.WARP 1").getResponseCode());
        assertEquals(101, system.sendCommand("GET SCANNER.WARP").getResponseCode());
        // After the rejected SET IMAGE.SIZE 90, GET still returns 1, so an out-of-range value
        // leaves the setting as it was.
        assertEquals(102, system.sendCommand("SET IMAGE.SIZE 90").getResponseCode());
        assertEquals("1", system.sendCommand("GET IMAGE.SIZE").getPayload());
        reader.disconnect();
    }
}
