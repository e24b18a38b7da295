/*
 * Robolectric tests that drive the camera1 barcode and photo screens end to end. Before each test,
 * fake cameras are added and the security service is started. Scanner screens are opened either
 * from a MainActivity button click or directly with a BarcodeType extra. Synthetic barcode frames
 * are then shown until the screen finishes, and its result intent is handed back to MainActivity.
 * A submitted visit is read back from the Firebase database and checked. The shared BarcodeManager
 * is closed after each scanner screen and after each test, so every scan starts with a fresh
 * decoder.
 */
package com.cysarel.appsecurity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.helper.BarcodeManager;
import com.cysarel.appsecurity.helper.LocationService;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.security.ISecurityServiceListener;
import com.cysarel.appsecurity.security.SecurityService;
import com.cysarel.appsecurity.security.SecurityServiceListener;
import com.cysarel.appsecurity.security.SigninEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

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
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Camera1ScreensTest {
    /**
     * Pipe-separated ID card text, shared with Camera2ScreensTest. The tests expect 8001015009087
     * to come back as the visitor's ID number.
     */
    static final String ID_CARD = "SMITH|JOHN|M|RSA|8001015009087|1980-01-01|RSA|SA CITIZEN|2015-06-01|1|0|X";
    /**
     * Percent-separated vehicle disc text. The tests expect BBC123GP as the registration, with the
     * make and colour taken from the later fields.
     */
    static final String DISC = "%MVL1CC01%0161%4025T00D%1%40250001ABCD%BBC123GP%CA123456%Hatch back%TOYOTA%COROLLA%White%AHT1234567%ENG123%2030-01-31%";
    /**
     * QR payload as JSON. Both the full and quick QR scanner types are expected to return pa-7 as
     * the preapproval id.
     */
    static final String QR = "{\"preapprovalId\":\"pa-7\",\"userId\":\"u-7\"}";

    @Before
    public void setUp() {
        // Cameras must exist before any scanner or capture screen opens one.
        CameraFeed.addCameras();
        AppHost.startSecurityService();
    }

    @After
    public void tearDown() {
        // Releases the singleton BarcodeManager so that a test ending mid-scan leaves nothing open
        // for the next test.
        BarcodeManager.getInstance().close();
    }

    /**
     * setup() runs create, start and resume. Idling the main looper then runs work the screen
     * posted while starting, such as opening the camera.
     */
    private static ActivityController<BarcodeCapture1Activity> scanner(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeCapture1Activity.class)
                .putExtra("BarcodeType", type).putExtra("Complex", "complex-1");
        ActivityController<BarcodeCapture1Activity> controller = Robolectric.buildActivity(BarcodeCapture1Activity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Clicks MainActivity's scan button, shows the camera1 scanner it opens frames of the barcode
     * until it returns, and hands its result back to MainActivity.
     */
    private static void scan(GateSite site, int button, BarcodeFormat format, String text) {
        // The click must start an activity for result; its intent carries the extras MainActivity
        // chose for this scan.
        ShadowActivity.IntentForResult started = site.click(button);
        assertEquals(BarcodeCapture1Activity.class.getName(), started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(BarcodeCapture1Activity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        BitMatrix barcode = CameraFeed.barcode(format, text);
        // Up to three frames are shown, stopping as soon as the screen finishes; the assertion
        // below fails if three frames were not enough to decode.
        for (int frame = 0; frame < 3 && !activity.isFinishing(); frame++) {
            CameraFeed.showFrame(activity, barcode);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        // The screen finishes with RESULT_CANCELED even after a successful scan; the outcome
        // travels in the result intent's extras.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Delivers the scanner's result to MainActivity as onActivityResult would, so the scanned
        // data reaches the visit form.
        site.answer(started, activity);
        // Closed before the next scan, because each scan opens a new scanner screen.
        BarcodeManager.getInstance().close();
    }

    @Test
    public void photoFromMainActivityIsSavedToTempImagesAndGoesWithTheVisit() throws Exception {
        // The captureImage flag is what makes MainActivity offer the photo button.
        GateSite site = new GateSite("camera-photo@example.com", GateSite.flags("captureImage"), true);
        List<String> saved = new ArrayList<>();
        // Records every path reported through OnImageSaved, so the test can check that exactly one
        // photo was announced.
        site.security.addListener(new SecurityServiceListener(new ISecurityServiceListener() {
            public void OnUpdateUser() {}
            public void OnDataSyncing(Boolean isSyncing) {}
            public void OnSignInFailure(SigninEvent event) {}
            public void OnSignOut() {}
            public void OnImageSaved(String path) { saved.add(path); }
            public void OnComplexChanged() {}
            public void OnConnectedStateChanged() {}
        }, "photoTest"));
        // A destination is chosen first so that the later submit has a complete visit to save.
        VisitFlowTest.chooseDestination(site);
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Photo);
        Camera1CaptureActivity activity = Robolectric.buildActivity(Camera1CaptureActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.camera1_take_picture).performClick();
        ShadowLooper.idleMainLooper();

        // The file name is chosen by MainActivity and passed in the start intent; the capture
        // screen saves under that name in CharlieTempImages.
        String fileName = started.intent.getStringExtra("CameraResultFileName");
        File file = new File(activity.getFilesDir(), "CharlieTempImages/" + fileName);
        assertTrue(file.exists());
        // Exactly one save event, carrying the absolute path of the file just written.
        assertEquals(List.of(file.getAbsolutePath()), saved);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("CameraResult", false));
        assertEquals(fileName, shadowOf(activity).getResultIntent().getStringExtra("CameraResultFileName"));

        site.answer(started, activity);
        site.click(R.id.btnMainActivity_Submit);
        // The submitted visit is the only child under complexVisits, and its key is the visit id.
        String visitId = site.onlyChild("complexVisits");
        // The image path is written after the submit, so the test polls until it appears before
        // asserting.
        GateSite.waitUntil(() -> GateSite.read("visits/" + visitId + "/images/0/path").exists());
        assertTrue(GateSite.read("visits/" + visitId + "/images/0/path").exists());
        // Once the photo belongs to the saved visit, its temporary file is gone.
        assertFalse(file.exists());
    }

    @Test
    public void idCardDiscAndQrCodeScannedFromMainActivityGoIntoTheVisit() {
        // These three flags enable the driver, vehicle and QR scan buttons used below.
        GateSite site = new GateSite("camera-scan@example.com", GateSite.flags("scanDriver", "scanVehicle", "captureQrCode"), true);
        // The seeded preapproval's id is embedded in the QR text, so the saved visit can be
        // checked against it.
        String preApprovalId = VisitFlowTest.seedPreApproval(site, 6120, "Nia Brown");
        VisitFlowTest.chooseDestination(site);
        scan(site, R.id.btnMainActivity_ScanDriver, BarcodeFormat.PDF_417, ID_CARD);
        scan(site, R.id.btnMainActivity_ScanVehicle, BarcodeFormat.PDF_417, DISC);
        scan(site, R.id.btnMainActivity_ScanQrCode, BarcodeFormat.QR_CODE, "{\"preapprovalId\":\"" + preApprovalId + "\"}");
        site.click(R.id.btnMainActivity_Submit);

        // Parses the single saved visit node so that fields from all three scans can be checked
        // together.
        Visit visit = new Visit(GateSite.read("visits/" + site.onlyChild("complexVisits")));
        assertEquals("8001015009087", visit.getVisitor().getIdNumber());
        assertEquals("BBC123GP", visit.getRegistration());
        assertEquals("TOYOTA", visit.getVehicle().getMake());
        assertEquals("White", visit.getVehicle().getColour());
        assertEquals(preApprovalId, visit.getPreapprovalIdForVisit());
        // The house comes from the seeded preapproval, not from any scanned data.
        assertEquals(site.houseId, visit.getHouseId());
    }

    @Test
    public void nfcTagIsLookedUpAsPassport() {
        // NFC hardware, the NFC system feature and an enabled adapter are all set up, so the
        // screen finds a working adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Map<String, Object> passport = new HashMap<>();
        passport.put("preapprovalId", "pa-9");
        passport.put("profileId", "pr-9");
        // Seeds the passport record under the id the tag should resolve to, with the preapproval
        // and profile ids the result must carry.
        FirebaseDatabase.getInstance().getReference().child("passport").child("33221104").updateChildren(passport);
        ActivityController<BarcodeCapture1Activity> controller = scanner("charlieQrCode");

        Tag tag = Tag.createMockTag(new byte[]{0x04, 0x11, 0x22, 0x33}, new int[0], new Bundle[0], 0L);
        // Delivers the tag discovery to the already-running scanner through onNewIntent, as
        // foreground dispatch would.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        ShadowLooper.idleMainLooper();

        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        BarcodeResultCharlieQrCode result = shadowOf(activity).getResultIntent().getParcelableExtra("BarcodeResult");
        // The tag is looked up as a passport and its record fields are copied into the QR result,
        // with no camera frame involved.
        assertEquals("33221104", result.getQrCode().getPassportId());
        assertEquals("pa-9", result.getQrCode().getPreapprovalId());
        assertEquals("pr-9", result.getQrCode().getProfileId());
    }

    @Test
    public void quickQrCodeTypeReadsTheQrCode() {
        // The quick type is read by the same camera1 scanner and decodes the same QR payload.
        BarcodeCapture1Activity activity = scanner("charlieQrCodeQuick").get();
        CameraFeed.showFrame(activity, CameraFeed.barcode(BarcodeFormat.QR_CODE, QR));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        BarcodeResultCharlieQrCode result = shadowOf(activity).getResultIntent().getParcelableExtra("BarcodeResult");
        assertEquals("pa-7", result.getQrCode().getPreapprovalId());
    }

    @Test
    public void emptyFrameOrWrongBarcodeKeepsScanning() {
        BarcodeCapture1Activity activity = scanner("vehicle").get();
        // A null frame stands for a frame with no barcode; the status line reports NOT DETECTED
        // and scanning goes on.
        CameraFeed.showFrame(activity, null);
        ShadowLooper.idleMainLooper();
        String status = ((TextView) activity.findViewById(R.id.Barcode1_cameraPreviewResult)).getText().toString();
        assertTrue(status, status.startsWith("NOT DETECTED"));

        // The vehicle scanner has the disc decoder: an ID card is read but gives no result.
        CameraFeed.showFrame(activity, CameraFeed.barcode(BarcodeFormat.PDF_417, ID_CARD));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        // The matching disc barcode ends the scan on the next frame.
        CameraFeed.showFrame(activity, CameraFeed.barcode(BarcodeFormat.PDF_417, DISC));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashAndSwitchRestartTheCamera() {
        // Sets camera 0's supported flash modes through a short-lived open before the scanner
        // opens that camera.
        Camera probe = Camera.open(0);
        shadowOf(probe.getParameters()).setSupportedFlashModes("off", "torch");
        probe.release();
        BarcodeCapture1Activity activity = scanner("driver").get();
        Camera first = CameraFeed.camera(activity);
        // Flash starts off when the flash preference has not been turned on.
        assertEquals("off", first.getParameters().getFlashMode());

        // Turning flash on releases the open camera and opens a new one with torch mode; the
        // choice is also stored in shared preferences.
        activity.findViewById(R.id.Barcode1_use_flash).performClick();
        Camera second = CameraFeed.camera(activity);
        assertTrue(shadowOf(first).isReleased());
        assertNotSame(first, second);
        assertEquals("torch", second.getParameters().getFlashMode());
        assertTrue(SharedPreferenceHelper.getUseFlash(activity));

        // The selfie switch releases the current camera and opens camera id 1, the second camera
        // CameraFeed added.
        activity.findViewById(R.id.Barcode1_use_selfie).performClick();
        assertTrue(shadowOf(second).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void tryHarderRefocusesAgainWhenSwitchedOffAndOn() {
        BarcodeCapture1Activity activity = scanner("driver").get();
        View tryHarder = activity.findViewById(R.id.Barcode1_tryHarder);
        // Three clicks toggle the switch an odd number of times, so it ends in the opposite state
        // from where it started, after being switched off and on again.
        tryHarder.performClick();
        tryHarder.performClick();
        tryHarder.performClick();
        Camera camera = CameraFeed.camera(activity);
        // One second passes before autofocus reports success, so the refocus loop has already been
        // scheduled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // The focus interval is 500 ms: the refocus loop is still running.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void quickScanShowsPreapprovalAndAcceptSavesVisit() {
        // The main screen is launched and signed in first, so a location service and a session
        // exist for the quick screen.
        MainActivity main = AppHost.launchAndSignIn("quick-gate@example.com", "Sam").get();
        // MainActivity's part (issue 7): a saved visit asks LocationService for the last location.
        LocationService.getInstance().startLocationMonitoring(main);
        // Binding the running service returns its session interface, which loads complexes and
        // houses.
        SecurityService.SecurityServiceInterface session =
                (SecurityService.SecurityServiceInterface) AppHost.startSecurityService().onBind(new Intent());
        // Random ids keep this test's records apart from data left in the database by other tests
        // or runs.
        String complexId = "c-quick-" + UUID.randomUUID();
        String preapprovalId = "p-quick-" + UUID.randomUUID();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.child("complexes").child(complexId).setValue(Map.of("name", "Oak Estate"));
        db.child("houses").child("h-" + complexId).setValue(Map.of("complexId", complexId, "number", "12", "street", "Oak Lane"));
        // The preapproval is valid from one hour (3600000 ms) before now until one hour after, so
        // it is active when scanned.
        long now = System.currentTimeMillis();
        db.child("preApproval").child(preapprovalId).setValue(Map.of("isActive", true, "complexId", complexId,
                "validFrom", now - 3600000L, "validTo", now + 3600000L, "visitor", Map.of("name", "Jane Visitor")));
        // Changing complex loads that complex's houses; the idle lets the load finish, so
        // getHouses().get(0) is the seeded house.
        session.changeComplex(complexId);
        ShadowLooper.idleMainLooper();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeQuickCapture1Activity.class)
                .putExtra("BarcodeType", "charlieQrCodeQuick").putExtra("Complex", complexId)
                .putExtra("House", session.getHouses().get(0));
        BarcodeQuickCapture1Activity activity = Robolectric.buildActivity(BarcodeQuickCapture1Activity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // Scanning only starts after the Scan button is pressed, so the frame is shown after the
        // click.
        activity.findViewById(R.id.btnBarcodeQuick_Scan).performClick();
        CameraFeed.showFrame(activity, CameraFeed.barcode(BarcodeFormat.QR_CODE, "{\"preapprovalId\":\"" + preapprovalId + "\"}"));
        ShadowLooper.idleMainLooper();
        // A valid preapproval QR fills the result panel with the visitor's name instead of
        // finishing the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBarcodeQuick_Result).getVisibility());
        assertEquals("Jane Visitor", ((TextView) activity.findViewById(R.id.txtBarcodeQuick_Visitor)).getText().toString());
        // Accepting saves a visit for the scanned preapproval under the complex.
        activity.findViewById(R.id.btnBarcodeQuick_Ok).performClick();
        ShadowLooper.idleMainLooper();

        String visitId = read("complexVisits/" + complexId).getChildren().iterator().next().getKey();
        assertEquals("Jane Visitor", read("visits/" + visitId + "/visitor/name").getValue());
        // The quick screen stays open after saving, ready for the next visitor.
        assertFalse(activity.isFinishing());
    }

    /**
     * Reads a database path synchronously. The one-shot listener stores the snapshot in a
     * one-element array, because the anonymous class cannot assign a local variable. Idling the
     * main looper lets the callback run, and the result is null if it does not arrive or the read
     * is cancelled.
     */
    private static DataSnapshot read(String path) {
        DataSnapshot[] holder = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(@NonNull DataSnapshot snapshot) { holder[0] = snapshot; }
            public void onCancelled(@NonNull DatabaseError error) {}
        });
        ShadowLooper.idleMainLooper();
        return holder[0];
    }
}
