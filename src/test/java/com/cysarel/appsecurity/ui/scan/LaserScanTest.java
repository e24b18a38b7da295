/*
 * Drives the scan screens under Robolectric and checks what each returns or saves: a Zebra scan
 * started from MainActivity's button, Chainway laser and RFID scans fired by configured key codes,
 * typed and hex text input, and the quick-scan flow that saves an approved visit. Each test first
 * sets preferences and database records, then builds the screen from an intent carrying the
 * barcode type and complex id. It feeds input through the device classes, key events or the result
 * field, and drains the main looper with idle before asserting. The result helper reads the parsed
 * barcode the screen finished with, and read fetches database paths the screen wrote. Ids come
 * from uniqueId so that one test's records never share a path with another's in the shared
 * FirebaseDatabase instance.
 */
package com.cysarel.appsecurity.ui.scan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.barcode.BarcodeUtility;
import com.cysarel.appsecurity.AppHost;
import com.cysarel.appsecurity.GateSite;
import com.cysarel.appsecurity.MainActivity;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.VisitFlowTest;
import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.ByteHelper;
import com.cysarel.appsecurity.helper.LocationService;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.security.SecurityService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The laser and keyboard scan screens as MainActivity opens them (extras "BarcodeType",
 * "Complex", "IsQuickScan", "House"), fed by the device stand-ins; the Zebra scan from
 * MainActivity's own button.
 */
@RunWith(RobolectricTestRunner.class)
public class LaserScanTest {
    /** A South African ID card's PDF417: surname|names|...|ID number|... (12 fields). */
    private static final String ID_CARD = "MOKOENA|THABO|M|ZAF|8001015009087|01 JAN 1980|ZAF|CITIZEN|10 JAN 2015|10234|4|X";
    /** A vehicle licence disc: '%'-separated, registration at 6, make at 9, colour at 11, expiry at 14. */
    private static final String VEHICLE_DISC = "%MVL1CC09%0154%4025T0AB%1%4025000XQ0K5%CA123456%BGX123GP%Hatch back%TOYOTA%COROLLA%White%AHT123456789%2NZ12345%2099-01-31%";

    /**
     * The Robolectric application, used as the context for launch intents and for every preference
     * the tests set.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Appends the first 8 characters of a random UUID, so uniqueId("c") gives something like
     * "c3f2a9b1c"; each call gives a fresh key for database paths and complex ids.
     */
    private static String uniqueId(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Builds an explicit launch intent with only the barcode type and complex id; the quick-scan
     * test adds its own quick-scan flag and house extras on top.
     */
    private Intent scanIntent(Class<? extends Activity> screen, String barcodeType, String complexId) {
        return new Intent(mApp, screen)
                .putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, barcodeType)
                .putExtra(AppConstants.INTENT_PARAM_COMPLEX, complexId);
    }

    /**
     * Runs the tasks queued on the main looper, so posted callbacks and broadcasts reach the
     * screen before the next assertion.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails unless the screen is finishing with RESULT_CANCELED, then casts the parcelable under
     * the barcode-result extra to the expected type; a different result class throws
     * ClassCastException, and a screen that set no result intent throws NullPointerException on
     * data.
     */
    private static <T> T result(Activity screen, Class<T> type) {
        assertTrue("the screen finished with its result", screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        return type.cast(data.getParcelableExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT));
    }

    /**
     * The cast covers EditText and Button too, since both extend TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static DataSnapshot read(String path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must hand the snapshot back.
        DataSnapshot[] holder = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                holder[0] = snapshot;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The snapshot is read only after the looper is drained; if no callback ran by then, or
        // onCancelled ran instead, the method returns null.
        idle();
        return holder[0];
    }

    /** The RFID reader powers up in a background task; its status reaches the screen on the main looper. */
    private static void waitForRfidReader(Activity screen) throws InterruptedException {
        // Polls for up to 10 seconds (10000 ms), sleeping 10 ms per pass, then fails with the log
        // text to show how far the reader got.
        long end = System.currentTimeMillis() + 10000;
        while (!text(screen, R.id.RfidScan_Log).contains("Rfid Success")) {
            if (System.currentTimeMillis() > end) fail("RFID reader never came up: " + text(screen, R.id.RfidScan_Log));
            Thread.sleep(10);
            // Each pass runs whatever status updates the background task posted since the last
            // check, otherwise the log text would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Sends a full press, down then up, through the screen's dispatchKeyEvent, then drains the
     * looper so any scan the key started is handled.
     */
    private void pressKey(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    public void zebraTriggerFromMainActivityPutsTheScannedIdIntoTheVisit() {
        // A site whose configuration turns on the driver scan, so MainActivity shows the
        // scan-driver button clicked below.
        GateSite site = new GateSite("zebra-" + uniqueId("g") + "@example.com", GateSite.flags("scanDriver"), true);
        SharedPreferenceHelper.setLaserScanDevice(site.main, AppConstants.LASER_SCANNER_ZEBRA);
        VisitFlowTest.chooseDestination(site);
        // Returns the intent MainActivity started for a result, so the screen below gets exactly
        // the extras MainActivity sets.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_ScanDriver);
        Activity screen = Robolectric.buildActivity(ScanZebraActivity.class, started.intent).setup().get();
        idle(); // EMDK opens, the 2D imager is enabled and a read is armed
        assertTrue(text(screen, R.id.LaserScan_Log), text(screen, R.id.LaserScan_Log).contains("waiting for trigger"));

        // ISO-8859-1 maps each character to a single byte, so the bytes the imager delivers match
        // the text field for field.
        Scanner.pullTrigger(ID_CARD.getBytes(StandardCharsets.ISO_8859_1));
        idle();

        BarcodeResultDriverLicense id = result(screen, BarcodeResultDriverLicense.class);
        // The expected name is field 1 ("THABO") followed by field 0 ("MOKOENA").
        assertEquals("THABO MOKOENA", id.getVisitor().getName());
        // Feeds the screen's result back to MainActivity as the answer to the request in started,
        // after which Submit saves the visit.
        site.answer(started, screen);
        site.click(R.id.btnMainActivity_Submit);
        // onlyChild expects exactly one visit under the site's complexVisits; its key locates the
        // saved record under visits.
        Visit visit = new Visit(GateSite.read("visits/" + site.onlyChild("complexVisits")));
        assertEquals("THABO MOKOENA", visit.getName());
        // Field 4 of the ID card, carried through MainActivity into the saved visit.
        assertEquals("8001015009087", visit.getVisitor().getIdNumber());
    }

    @Test
    public void chainwayScansOnlyWithTheTriggerKeysFromSettings() {
        // A comma-separated list of key codes that may start the laser.
        SharedPreferenceHelper.setLaserScanKeyCodes(mApp, "280,293");
        // Each directly built screen in this class has the security service started first.
        AppHost.startSecurityService();
        Activity screen = Robolectric.buildActivity(ScanChainwayActivity.class,
                scanIntent(ScanChainwayActivity.class, AppConstants.SCAN_MOTOR_VEHICLE, uniqueId("c"))).setup().get();
        byte[] disc = VEHICLE_DISC.getBytes(StandardCharsets.ISO_8859_1);

        // The default trigger key (139) is not one of Settings' keys: the laser stays off.
        pressKey(screen, 139);
        // BarcodeUtility.barcodeRead only broadcasts while a scan is running, so with the key
        // unmatched nothing is sent and the screen stays open.
        BarcodeUtility.getInstance().barcodeRead(screen, disc);
        idle();
        assertFalse(screen.isFinishing());

        pressKey(screen, 293);
        // Key 293 is in the list, so this read is broadcast with the disc's text and bytes.
        BarcodeUtility.getInstance().barcodeRead(screen, disc);
        idle();

        BarcodeResultVehicleLicense disc1 = result(screen, BarcodeResultVehicleLicense.class);
        // Splitting on '%' makes field 0 the empty text before the leading '%', so field 6 is
        // "CA123456", field 9 "TOYOTA" and field 11 "White".
        assertEquals("CA123456", disc1.getVehicle().getRegistration());
        assertEquals("TOYOTA", disc1.getVehicle().getMake());
        assertEquals("White", disc1.getVehicle().getColour());
    }

    @Test
    public void chainwayRfidTagIsLookedUpAsAPassport() throws InterruptedException {
        String tid = uniqueId("e280");
        String preapprovalId = uniqueId("p");
        Map<String, Object> passport = new HashMap<>();
        passport.put("preapprovalId", preapprovalId);
        // Written before the screen opens, so the record under passport/<tid> is there when the
        // tag is looked up.
        FirebaseDatabase.getInstance().getReference("passport").child(tid).setValue(passport);
        SharedPreferenceHelper.setRfidKeyCodes(mApp, "142");
        AppHost.startSecurityService();
        Activity screen = Robolectric.buildActivity(ScanChainwayActivity.class,
                scanIntent(ScanChainwayActivity.class, AppConstants.SCAN_CHARLIE_QRCODE, uniqueId("c"))).setup().get();
        // Key presses are made only after the log shows the reader came up.
        waitForRfidReader(screen);

        UHFTAGInfo tag = new UHFTAGInfo();
        tag.setTid(tid);
        RFIDWithUHFUART.putTagInField(tag);
        pressKey(screen, 142);
        idle();

        BarcodeResultCharlieQrCode code = result(screen, BarcodeResultCharlieQrCode.class);
        // The passport id is the tag's TID, and the pre-approval id comes from the passport record
        // written above.
        assertEquals(tid, code.getQrCode().getPassportId());
        assertEquals(preapprovalId, code.getQrCode().getPreapprovalId());
    }

    @Test
    public void unknownRfidTagsGiveOnlyTheirId() throws InterruptedException {
        SharedPreferenceHelper.setRfidKeyCodes(mApp, "142");
        AppHost.startSecurityService();
        Activity screen = Robolectric.buildActivity(ScanChainwayActivity.class,
                scanIntent(ScanChainwayActivity.class, AppConstants.SCAN_CHARLIE_QRCODE, uniqueId("c"))).setup().get();
        waitForRfidReader(screen);

        // No tag in the reader's field: nothing is returned.
        RFIDWithUHFUART.putTagInField(null);
        pressKey(screen, 142);
        assertFalse(screen.isFinishing());

        // A tag with no passport record comes back as a code carrying just the tag id.
        String tid = uniqueId("e280");
        UHFTAGInfo tag = new UHFTAGInfo();
        tag.setTid(tid);
        RFIDWithUHFUART.putTagInField(tag);
        pressKey(screen, 142);
        idle();

        BarcodeResultCharlieQrCode code = result(screen, BarcodeResultCharlieQrCode.class);
        assertEquals(tid, code.getQrCode().getPassportId());
        // Besides the TID, the code carries none of the fields a passport record would add.
        assertTrue(code.getQrCode().hasOnlyPassport());
    }

    @Test
    public void textModeDecodesTypedQrCode() {
        AppHost.startSecurityService();
        Activity screen = Robolectric.buildActivity(ScanAsTextActivity.class,
                scanIntent(ScanAsTextActivity.class, AppConstants.SCAN_CHARLIE_QRCODE, uniqueId("c"))).setup().get();
        EditText field = screen.findViewById(R.id.LaserScan_Result);
        assertEquals(View.VISIBLE, field.getVisibility());

        // The screen decodes the text as soon as it is set; no key press or button is needed.
        field.setText("{\"preapprovalId\":\"p-123\",\"userId\":\"u-9\"}");
        idle();

        BarcodeResultCharlieQrCode code = result(screen, BarcodeResultCharlieQrCode.class);
        assertEquals("p-123", code.getQrCode().getPreapprovalId());
        assertEquals("u-9", code.getQrCode().getUserId());
    }

    @Test
    public void binaryTextModeTakesHexAndRejectsBadHex() {
        // Binary mode makes the text screen read its field as hex digits, not as the barcode text
        // itself.
        SharedPreferenceHelper.saveUseBinaryScan(mApp, true);
        AppHost.startSecurityService();
        Activity screen = Robolectric.buildActivity(ScanAsTextActivity.class,
                scanIntent(ScanAsTextActivity.class, AppConstants.SCAN_MOTOR_VEHICLE, uniqueId("c"))).setup().get();
        EditText field = screen.findViewById(R.id.LaserScan_Result);

        // Contains '%' and 'G', neither a hex digit, so the text is cleared, the screen stays open
        // and the log shows the decode error.
        field.setText("%MVL1CC0G"); // not hex
        idle();
        assertFalse(screen.isFinishing());
        assertEquals("", field.getText().toString());
        assertEquals("Scan state: Scan cant be decoded!", text(screen, R.id.LaserScan_Log));

        // The disc's bytes written as hex through ByteHelper, the form binary mode decodes back
        // into the same '%'-separated text.
        field.setText(ByteHelper.bytesToHex(VEHICLE_DISC.getBytes(StandardCharsets.ISO_8859_1)));
        idle();

        assertEquals("CA123456", result(screen, BarcodeResultVehicleLicense.class).getVehicle().getRegistration());
    }

    /**
     * An active record valid from one hour (3600000 ms) before now to one hour after, for the
     * given complex and house, with a vehicle of make "VW".
     */
    private static Map<String, Object> preapproval(String complexId, String houseId, String visitorName, String registration) {
        long now = System.currentTimeMillis();
        Map<String, Object> visitor = new HashMap<>();
        visitor.put("name", visitorName);
        Map<String, Object> vehicle = new HashMap<>();
        vehicle.put("registration", registration);
        vehicle.put("make", "VW");
        Map<String, Object> record = new HashMap<>();
        record.put("isActive", true);
        record.put("validFrom", now - 3600000L);
        record.put("validTo", now + 3600000L);
        record.put("complexId", complexId);
        record.put("houseId", houseId);
        record.put("visitor", visitor);
        record.put("vehicle", vehicle);
        return record;
    }

    @Test
    public void quickScanShowsThePreapprovalAndAcceptSavesTheVisit() {
        // The launch result's get() gives the signed-in MainActivity.
        MainActivity main = AppHost.launchAndSignIn("gate-" + uniqueId("g") + "@example.com", "Sam").get();
        // MainActivity's part: a saved visit carries the last location, asked of LocationService.
        LocationService.getInstance().startLocationMonitoring(main);
        SecurityService.SecurityServiceInterface session =
                (SecurityService.SecurityServiceInterface) AppHost.startSecurityService().onBind(new Intent());
        String complexId = uniqueId("c");
        String houseId = uniqueId("h");
        String otherSitesId = uniqueId("p");
        String preapprovalId = uniqueId("p");
        String walkInId = uniqueId("p");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        Map<String, Object> site = new HashMap<>();
        site.put("name", "Oak Estate");
        db.getReference("complexes").child(complexId).setValue(site);
        Map<String, Object> house = new HashMap<>();
        house.put("complexId", complexId);
        house.put("number", "12");
        house.put("street", "Oak Lane");
        db.getReference("houses").child(houseId).setValue(house);
        // Its complex id is a fresh random one, not complexId, so this pre-approval belongs to
        // another site; it also carries an image path.
        Map<String, Object> otherSites = preapproval(uniqueId("c"), houseId, "Other Visitor", "XX1");
        otherSites.put("imageUrl", new File(mApp.getFilesDir(), "other.jpg").getAbsolutePath());
        db.getReference("preApproval").child(otherSitesId).setValue(otherSites);
        Map<String, Object> walkIn = preapproval(complexId, houseId, "Walk In", "");
        // The vehicle node is dropped entirely, so this visitor has no registration or make at
        // all.
        walkIn.remove("vehicle");
        db.getReference("preApproval").child(walkInId).setValue(walkIn);
        db.getReference("preApproval").child(preapprovalId).setValue(preapproval(complexId, houseId, "Jane Visitor", "ND123"));
        session.changeComplex(complexId);
        idle();
        // houseId is the only house written with complexId, so after changeComplex and idle it is
        // the first loaded house.
        House selected = session.getHouses().get(0);

        Activity screen = Robolectric.buildActivity(ScanAsTextActivity.class,
                scanIntent(ScanAsTextActivity.class, AppConstants.SCAN_CHARLIE_QUICK, complexId)
                        .putExtra(AppConstants.INTENT_PARAM_BARCODE_IS_QUICK_SCAN, true)
                        .putExtra(AppConstants.INTENT_PARAM_HOUSE, selected)).setup().get();
        idle();
        EditText field = screen.findViewById(R.id.LaserScan_Result);
        Button accept = screen.findViewById(R.id.btnBarcodeQuick_Ok);

        // Another site's pre-approval is shown with its error and can't be accepted.
        field.setText("{\"preapprovalId\":\"" + otherSitesId + "\"}");
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llBarcodeQuick_Result).getVisibility());
        assertEquals("Other Visitor", text(screen, R.id.txtBarcodeQuick_Visitor));
        assertEquals(screen.getString(R.string.invalidPreapproval), text(screen, R.id.txtBarcodeQuick_Error));
        assertFalse(accept.isEnabled());
        screen.findViewById(R.id.btnBarcodeQuick_Cancel).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.llBarcodeQuick_Result).getVisibility());

        // The next visitor, with no vehicle and no photo, shows none of the last one's.
        ImageView photo = screen.findViewById(R.id.txtBarcodeQuick_Image);
        // The other site's visitor left a drawable in the photo view, so the walk-in check below
        // sees it cleared and not merely never set.
        assertNotNull(photo.getDrawable());
        field.setText("{\"preapprovalId\":\"" + walkInId + "\"}");
        idle();
        assertEquals("Walk In", text(screen, R.id.txtBarcodeQuick_Visitor));
        assertEquals("", text(screen, R.id.txtBarcodeQuick_VehicleRegistration));
        assertEquals("", text(screen, R.id.txtBarcodeQuick_VehicleMake));
        // Expects a BitmapDrawable holding no bitmap; any other drawable type fails here with
        // ClassCastException.
        assertNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
        screen.findViewById(R.id.btnBarcodeQuick_Cancel).performClick();

        field.setText("{\"preapprovalId\":\"" + preapprovalId + "\"}");
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llBarcodeQuick_Result).getVisibility());
        assertEquals("Jane Visitor", text(screen, R.id.txtBarcodeQuick_Visitor));
        assertEquals("ND123", text(screen, R.id.txtBarcodeQuick_VehicleRegistration));
        assertTrue(accept.isEnabled());

        accept.performClick();
        idle();

        // Accepting saves the visit itself, so the screen stays open for the next scan.
        assertFalse("quick scan stays open for the next visitor", screen.isFinishing());
        DataSnapshot siteVisits = read("complexVisits/" + complexId);
        assertNotNull(siteVisits);
        assertTrue(siteVisits.exists());
        // With a fresh complexId, the one accepted visit is the only child expected under
        // complexVisits.
        String visitId = siteVisits.getChildren().iterator().next().getKey();
        DataSnapshot visit = read("visits/" + visitId);
        assertEquals("approved", visit.child("status").getValue());
        assertEquals(houseId, visit.child("houseId").getValue());
        assertEquals("Jane Visitor", visit.child("visitor/name").getValue());
        // The visit is also indexed under the house it was approved for.
        assertTrue(read("houseVisits/" + houseId + "/" + visitId).exists());
    }
}
