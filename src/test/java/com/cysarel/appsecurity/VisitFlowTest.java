/*
 * Robolectric tests that drive the gate guard's visit flow through MainActivity and the real
 * screens it opens, then read back what was written to the Firebase Realtime Database. A GateSite
 * holds the test's main screen along with its complex, house and guard uid. Each step helper
 * clicks one main-screen button, checks the intent that click started, and hands a built or real
 * result back through GateSite.answer. Tests therefore chain these helpers in the order a guard
 * would use them. Most tests finish by taking the one key under complexVisits as the visit id,
 * then checking visits/{id}, its captureItems and the houseVisits index.
 */
package com.cysarel.appsecurity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.Vehicle;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.Visitor;
import com.cysarel.appsecurity.ui.SignatureActivity;
import com.cysarel.appsecurity.ui.scan.ScanAsTextActivity;
import com.cysarel.appsecurity.ui.scan.ScanChainwayActivity;
import com.cysarel.appsecurity.ui.scan.ScanZebraActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own GateSite with a distinct email and its own set of complex flags, then
 * runs Activities, dialogs, toasts and the main looper inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitFlowTest {

    /**
     * Builds one capture-item definition in the map shape the site config stores under
     * captureItems. The tests find each form row by sequenceNo minus one: sequenceNo 5, "Temp
     * out", is row 4 of CaptureItem_dialogContent.
     */
    private static Map<String, Object> item(String title, String type, int sequenceNo, boolean mandatory) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("captureType", type);
        item.put("sequenceNo", sequenceNo);
        item.put("isMandatory", mandatory);
        return item;
    }

    /** Picks the site's one house on the real DestinationActivity. */
    public static void chooseDestination(GateSite site) {
        // site.click returns the request the click started for a result, so the destination screen
        // can be built from the very intent MainActivity sent.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Destination);
        assertEquals(DestinationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The real DestinationActivity is built, and idling the main looper lets the house list
        // fill before any row is touched.
        Activity destination = Robolectric.buildActivity(DestinationActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = destination.findViewById(R.id.rvDestination_HomeList);
        // RecyclerView only creates view holders once it has been measured and laid out. Without
        // this fixed 480x800 pass, findViewHolderForAdapterPosition(0) returns null and the click
        // below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Clicking the row is what makes DestinationActivity set its result; answer then passes
        // that finished activity back to MainActivity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        site.answer(started, destination);
    }

    /** The camera scanner's answer for a driver's licence. */
    static void scanDriver(GateSite site, String name, String idNumber) {
        // The request must name the driver-licence scan type and carry the site's complex id. The
        // reply below repeats the type alongside the BarcodeResultDriverLicense that wraps the
        // Visitor.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_ScanDriver);
        assertEquals(AppConstants.SCAN_DRIVER_LICENSE, started.intent.getStringExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE));
        assertEquals(site.complexId, started.intent.getStringExtra(AppConstants.INTENT_PARAM_COMPLEX));
        Visitor visitor = new Visitor();
        visitor.setName(name);
        visitor.setIdNumber(idNumber);
        BarcodeResultDriverLicense result = new BarcodeResultDriverLicense();
        result.setVisitor(visitor);
        Intent data = new Intent();
        data.putExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT, result);
        data.putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, AppConstants.SCAN_DRIVER_LICENSE);
        // Answered with RESULT_CANCELED plus data, the same shape enterCode uses for
        // PasscodeActivity's OK.
        site.answer(started, Activity.RESULT_CANCELED, data);
    }

    /**
     * Mirrors scanDriver for the vehicle button, carrying only a registration inside
     * BarcodeResultVehicleLicense. Unlike scanDriver, it does not check the complex extra.
     */
    static void scanVehicle(GateSite site, String registration) {
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_ScanVehicle);
        assertEquals(AppConstants.SCAN_MOTOR_VEHICLE, started.intent.getStringExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE));
        Vehicle vehicle = new Vehicle();
        vehicle.setRegistration(registration);
        BarcodeResultVehicleLicense result = new BarcodeResultVehicleLicense();
        result.setVehicle(vehicle);
        Intent data = new Intent();
        data.putExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT, result);
        data.putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, AppConstants.SCAN_MOTOR_VEHICLE);
        site.answer(started, Activity.RESULT_CANCELED, data);
    }

    /** The camera screen saves the photo under the name it was given and says so. */
    static void takePhoto(GateSite site) throws Exception {
        // MainActivity chooses the photo file name and sends it in the request. savePhoto writes a
        // file under that name, and the reply echoes the same name with CAMERA_RESULT true, so the
        // visit can later find and upload that file.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Photo);
        assertEquals(Camera1CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        String fileName = started.intent.getStringExtra(AppConstants.CAMERA_RESULT_FILENAME);
        GateSite.savePhoto(fileName);
        Intent data = new Intent();
        data.putExtra(AppConstants.CAMERA_RESULT, true);
        data.putExtra(AppConstants.CAMERA_RESULT_FILENAME, fileName);
        site.answer(started, Activity.RESULT_CANCELED, data);
    }

    @Test
    public void visitWithHouseScansPhotoAndCaptureItemsIsWrittenPendingForTheResident() throws Exception {
        // Scanning, vehicle and photo steps are all switched on, with three capture items numbered
        // 1 to 3. Only "reason" is mandatory. GateSite gets false as its third argument, and this
        // visit ends pending; the auto-approve test passes true and its visit ends approved.
        Map<String, Object> complex = GateSite.flags("scanDriver", "scanVehicle", "captureImage");
        Map<String, Object> captureItems = new HashMap<>();
        captureItems.put("reason", item("Reason", "Text", 1, true));
        captureItems.put("sign", item("Signature", "Signature", 2, false));
        captureItems.put("temp", item("Temperature", "Temperature", 3, false));
        complex.put("captureItems", captureItems);
        GateSite site = new GateSite("visit@example.com", complex, false);

        chooseDestination(site);
        scanDriver(site, "Jane Doe", "8001015009087");
        scanVehicle(site, "CA123456");
        takePhoto(site);

        // The site's items on the real CaptureItemsActivity, the signature drawn on SignatureActivity
        ShadowActivity.IntentForResult itemsStarted = site.click(R.id.btnMainActivity_CaptureItems);
        // Row 0 is Reason (sequenceNo 1). Inside a row, child 1 is the text box and child 2 is the
        // field's button, which opens SignatureActivity on the signature row.
        Activity items = Robolectric.buildActivity(CaptureItemsActivity.class, itemsStarted.intent).setup().get();
        LinearLayout fields = items.findViewById(R.id.CaptureItem_dialogContent);
        ViewGroup reason = (ViewGroup) fields.getChildAt(0);
        ((EditText) reason.getChildAt(1)).setText("Delivery");
        ViewGroup sign = (ViewGroup) fields.getChildAt(1);
        ((Button) sign.getChildAt(2)).performClick();
        // The signature request is started by the items screen, not by MainActivity. Its code and
        // data therefore go back to the items screen through receiveResult, after OK is clicked on
        // the real SignatureActivity.
        ShadowActivity.IntentForResult signStarted = shadowOf(items).getNextStartedActivityForResult();
        Activity signature = Robolectric.buildActivity(SignatureActivity.class, signStarted.intent).setup().get();
        ShadowLooper.idleMainLooper();
        signature.findViewById(R.id.btnSignatureView_OK).performClick();
        shadowOf(items).receiveResult(signStarted.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        // The Chainway thermometer's reading arrives as its broadcast
        items.sendBroadcast(new Intent("com.rscja.android.Temperatur").putExtra("iris", 36.6f));
        ShadowLooper.idleMainLooper();
        // Save finishes the items screen with its result, and answer hands that result to
        // MainActivity before Submit writes the visit.
        items.findViewById(R.id.CaptureItem_Save).performClick();
        site.answer(itemsStarted, items);

        site.click(R.id.btnMainActivity_Submit);

        // Exactly one visit is expected under complexVisits; its key is the visit id used by every
        // read that follows.
        String visitId = site.onlyChild("complexVisits");
        Visit visit = new Visit(GateSite.read("visits/" + visitId));
        assertEquals("pending", visit.getStatus());
        assertEquals(site.houseId, visit.getHouseId());
        // The house is checked both as the flat houseId and as the nested House object, and the
        // description comes from the site's house, "12 Oak Road".
        assertEquals(site.houseId, visit.getHouse().getId());
        assertEquals("12 Oak Road", visit.getHouseDescription());
        assertEquals(site.complexId, visit.getComplexId());
        assertEquals(site.uid, visit.getGuardId());
        assertEquals("Jane Doe", visit.getName());
        assertEquals("8001015009087", visit.getVisitor().getIdNumber());
        assertEquals("CA123456", visit.getRegistration());
        DataSnapshot written = GateSite.read("visits/" + visitId + "/captureItems");
        assertEquals("Delivery", written.child("reason/value").getValue());
        // The stored signature value is a file name carrying the field's number. Here the field is
        // number 2, equal to its sequenceNo, giving "2.signature.jpg"; the next test's third field
        // gives "3.signature.jpg".
        assertEquals("2.signature.jpg", written.child("sign/value").getValue());
        assertEquals("36.6", written.child("temp/value").getValue());
        // The visit must also be indexed under houseVisits/{houseId}/{visitId}, not only under
        // visits.
        assertTrue(GateSite.read("houseVisits/" + site.houseId + "/" + visitId).exists());
    }

    /** Clicks a signature field's button and answers with SignatureActivity's OK or the system back button. */
    private static void sign(Activity items, int field, boolean ok) {
        // field is the row index within CaptureItem_dialogContent, and child 2 of that row is its
        // signature button. With ok false, the system back button is pressed instead of OK. Either
        // way, SignatureActivity's own result code and intent are passed back to the items screen.
        LinearLayout fields = items.findViewById(R.id.CaptureItem_dialogContent);
        ((ViewGroup) fields.getChildAt(field)).getChildAt(2).performClick();
        ShadowActivity.IntentForResult signStarted = shadowOf(items).getNextStartedActivityForResult();
        Activity signature = Robolectric.buildActivity(SignatureActivity.class, signStarted.intent).setup().get();
        ShadowLooper.idleMainLooper();
        if (ok) signature.findViewById(R.id.btnSignatureView_OK).performClick(); else signature.onBackPressed();
        shadowOf(items).receiveResult(signStarted.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
    }

    @Test
    public void captureItemsFormAsksForUntouchedMandatoryFieldsAndKeepsEachFieldsOwnValue() {
        // Five items, of which only Reason is mandatory: two signature fields and two thermometer
        // fields, so each field's value can be checked against its neighbours.
        Map<String, Object> complex = GateSite.flags("scanDriver");
        Map<String, Object> captureItems = new HashMap<>();
        captureItems.put("reason", item("Reason", "Text", 1, true));
        captureItems.put("driver", item("Driver", "Signature", 2, false));
        captureItems.put("host", item("Host", "Signature", 3, false));
        captureItems.put("tempIn", item("Temp in", "Temperature", 4, false));
        captureItems.put("tempOut", item("Temp out", "Temperature", 5, false));
        complex.put("captureItems", captureItems);
        GateSite site = new GateSite("fields@example.com", complex, true);
        chooseDestination(site);
        scanDriver(site, "Tom Smith", "7001015009081");
        ShadowActivity.IntentForResult itemsStarted = site.click(R.id.btnMainActivity_CaptureItems);
        Activity items = Robolectric.buildActivity(CaptureItemsActivity.class, itemsStarted.intent).setup().get();
        LinearLayout fields = items.findViewById(R.id.CaptureItem_dialogContent);

        // Saving while the mandatory Reason is empty keeps the screen open: it is not finishing,
        // and the required-fields toast is shown.
        items.findViewById(R.id.CaptureItem_Save).performClick();
        assertFalse(items.isFinishing());
        assertEquals("Please capture all required (*) fields", ShadowToast.getTextOfLatestToast());

        // Leaving the signature screen with the system back button changes nothing
        sign(items, 1, false);
        sign(items, 1, true);
        sign(items, 2, true);
        // The second thermometer field's Scan, and the reading as the thermometer broadcasts it
        ((ViewGroup) fields.getChildAt(4)).getChildAt(2).performClick();
        items.sendBroadcast(new Intent("com.rscja.android.Temperatur").putExtra("iris", 36.9f));
        ShadowLooper.idleMainLooper();
        ((EditText) ((ViewGroup) fields.getChildAt(0)).getChildAt(1)).setText("Delivery");
        items.findViewById(R.id.CaptureItem_Save).performClick();
        site.answer(itemsStarted, items);
        site.click(R.id.btnMainActivity_Submit);

        DataSnapshot written = GateSite.read("visits/" + site.onlyChild("complexVisits") + "/captureItems");
        assertEquals("Delivery", written.child("reason/value").getValue());
        assertEquals("2.signature.jpg", written.child("driver/value").getValue());
        assertEquals("3.signature.jpg", written.child("host/value").getValue());
        assertEquals("36.9", written.child("tempOut/value").getValue());
        // tempIn has no value node at all: an untouched optional field is left out rather than
        // written empty.
        assertFalse(written.child("tempIn/value").exists());
    }

    @Test
    public void leavingTheItemsRightAfterATemperatureScanStillStopsTheThermometer() {
        // No destination or scan is needed: the items screen is opened straight from MainActivity
        // to watch only the thermometer's control broadcasts.
        Map<String, Object> complex = GateSite.flags("scanDriver");
        Map<String, Object> captureItems = new HashMap<>();
        captureItems.put("temp", item("Temperature", "Temperature", 1, false));
        complex.put("captureItems", captureItems);
        GateSite site = new GateSite("thermometer@example.com", complex, true);
        ShadowActivity.IntentForResult itemsStarted = site.click(R.id.btnMainActivity_CaptureItems);
        ActivityController<CaptureItemsActivity> items = Robolectric.buildActivity(CaptureItemsActivity.class, itemsStarted.intent).setup();
        LinearLayout fields = items.get().findViewById(R.id.CaptureItem_dialogContent);
        ((Button) ((ViewGroup) fields.getChildAt(0)).getChildAt(2)).performClick();
        items.get().findViewById(R.id.CaptureItem_Save).performClick();
        items.pause().stop().destroy();

        // After a second of main-looper time, the last broadcast the app sent must be
        // TemperaturFlag with flag 0. The default of -1 makes a missing extra fail the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<Intent> sent = shadowOf(site.main.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.rscja.android.TemperaturFlag", last.getAction());
        assertEquals(0, last.getIntExtra("flag", -1));
    }

    @Test
    public void visitToAHouseThatAutoApprovesIsWrittenApproved() {
        // The third argument is true, so a plain driver scan and Submit give an approved visit
        // whose approval log records method "in-app".
        GateSite site = new GateSite("auto@example.com", GateSite.flags("scanDriver"), true);
        chooseDestination(site);
        scanDriver(site, "Tom Smith", "7001015009081");
        site.click(R.id.btnMainActivity_Submit);

        String visitId = site.onlyChild("complexVisits");
        assertEquals("approved", GateSite.read("visits/" + visitId + "/status").getValue());
        assertEquals("in-app", GateSite.read("visits/" + visitId + "/log/approved/method").getValue());
    }

    @Test
    public void mandatoryCaptureItemLeftEmptyStopsTheSubmit() {
        // Reason is mandatory but the items screen is never opened, so Submit must stop with the
        // toast. Nothing at all may exist under complexVisits/{complexId}.
        Map<String, Object> complex = GateSite.flags("scanDriver");
        Map<String, Object> captureItems = new HashMap<>();
        captureItems.put("reason", item("Reason", "Text", 1, true));
        complex.put("captureItems", captureItems);
        GateSite site = new GateSite("mandatory@example.com", complex, true);
        chooseDestination(site);
        scanDriver(site, "Tom Smith", "7001015009081");

        site.click(R.id.btnMainActivity_Submit);

        assertEquals("Please capture all required (*) fields", ShadowToast.getTextOfLatestToast());
        assertFalse(GateSite.read("complexVisits/" + site.complexId).exists());
    }

    @Test
    public void approvalDialogShowsTheResidentsDecisionAndWritesNoResponseAndWarning() {
        // The third argument is false, so Submit leaves the visit pending and opens the approval
        // dialog. The dialog's status text starts as the wait-for-online-approval string.
        GateSite site = new GateSite("dialog@example.com", GateSite.flags("scanDriver"), false);
        chooseDestination(site);
        scanDriver(site, "Ann Lee", "9001015009085");
        site.click(R.id.btnMainActivity_Submit);
        String visitId = site.onlyChild("complexVisits");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView status = dialog.findViewById(R.id.Approve_txtWaitForApproval);
        assertEquals(site.main.getString(R.string.visitWaitForOnlineApprovalMessage), status.getText().toString());

        // No response writes status "noresponse" and records the guard's uid under log/noresponse,
        // and the dialog text changes to match.
        dialog.findViewById(R.id.Approve_btnNoResponse).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("noresponse", GateSite.read("visits/" + visitId + "/status").getValue());
        assertEquals(site.uid, GateSite.read("visits/" + visitId + "/log/noresponse/userId").getValue());
        assertEquals("Transaction had no response", status.getText().toString());

        // Send warning sets hasWarning on the visit to true.
        dialog.findViewById(R.id.Approve_btnSendWarning).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, GateSite.read("visits/" + visitId + "/hasWarning").getValue());

        // A status change made straight in the database shows up in the dialog's text, because the
        // dialog is listening to the visit.
        GateSite.write("visits/" + visitId + "/status", "approved");
        assertEquals("Transaction was approved", status.getText().toString());

        // DONE closes the dialog and stops listening to the visit
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        GateSite.write("visits/" + visitId + "/status", "rejected");
        assertEquals("Transaction was approved", status.getText().toString());
    }

    @Test
    public void approvalDialogClosedWhileThePendingTimerRunsStopsIt() throws Exception {
        // The pending visit's dialog runs a seconds counter.
        GateSite site = new GateSite("timer@example.com", GateSite.flags("scanDriver"), false);
        chooseDestination(site);
        scanDriver(site, "Ann Lee", "9001015009085");
        site.click(R.id.btnMainActivity_Submit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView seconds = dialog.findViewById(R.id.Approve_txtTimer);
        // Polls until the counter text starts with "Waiting for 1", so the timer is known to have
        // ticked (the text matches 1, 10 to 19, and so on) before the dialog is closed.
        GateSite.waitUntil(() -> seconds.getText().toString().startsWith("Waiting for 1"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(seconds.getText().toString().startsWith("Waited for"));
    }

    @Test
    public void destinationFilterStillHoldsWhenTheScreenComesBack() {
        // A second house, 3 Elm Street, is added to the same complex under the site's house id
        // with "elm" appended. The list therefore starts with two entries.
        GateSite site = new GateSite("filter@example.com", GateSite.flags("scanDriver"), true);
        Map<String, Object> house = new HashMap<>();
        house.put("number", "3");
        house.put("street", "Elm Street");
        house.put("complexId", site.complexId);
        FirebaseDatabase.getInstance().getReference("houses/" + site.houseId + "elm").updateChildren(house);
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Destination);
        ActivityController<DestinationActivity> destination = Robolectric.buildActivity(DestinationActivity.class, started.intent).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = destination.get().findViewById(R.id.rvDestination_HomeList);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) destination.get().findViewById(R.id.txtDestination_Filter)).setText("elm");
        assertEquals(1, list.getAdapter().getItemCount());
        destination.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void photosAreMovedUploadedAndLinkedToTheVisit() throws Exception {
        // allowMultipleImages lets two photos be taken. The uploads finish asynchronously, so the
        // test waits until both images/0 and images/1 have a path.
        GateSite site = new GateSite("photo@example.com", GateSite.flags("scanDriver", "captureImage", "allowMultipleImages"), true);
        chooseDestination(site);
        scanDriver(site, "Ann Lee", "9001015009085");
        takePhoto(site);
        takePhoto(site);
        site.click(R.id.btnMainActivity_Submit);

        String visitId = site.onlyChild("complexVisits");
        GateSite.waitUntil(() -> GateSite.read("visits/" + visitId + "/images/1/path").exists()
                && GateSite.read("visits/" + visitId + "/images/0/path").exists());
        DataSnapshot images = GateSite.read("visits/" + visitId + "/images");
        // Each stored path is a URI to a file that exists and sits under images/visits/{visitId}/,
        // showing the photo was moved into a folder for this visit.
        for (String n : new String[]{"0", "1"}) {
            Uri uri = Uri.parse(images.child(n + "/path").getValue().toString());
            assertTrue(new File(uri.getPath()).isFile());
            assertTrue(uri.getPath().contains("images/visits/" + visitId + "/"));
        }
        assertTrue(GateSite.read("visits/" + visitId + "/imageUrl").exists());
        // Both the temporary photo folder and the upload folder must be empty afterwards. The
        // upload folder is waited on first because its files are removed after the upload
        // completes.
        ImageHelper temp = new ImageHelper(site.main).setDirectoryName(AppConstants.CHARLIE_TEMP_IMAGE_DIRECTORY);
        ImageHelper uploads = new ImageHelper(site.main).setDirectoryName(AppConstants.CHARLIE_IMAGE_DIRECTORY);
        GateSite.waitUntil(() -> uploads.getFiles().length == 0);
        assertEquals(0, temp.getFiles().length);
        assertEquals(0, uploads.getFiles().length);
    }

    @Test
    public void quickPreApprovalScanSavesTheVisitForTheChosenHouse() {
        // Quick scan needs a destination first: without one, the click starts nothing (null) and
        // the select-destination toast is shown.
        GateSite site = new GateSite("quick@example.com", GateSite.flags("usesPreApproval"), true);
        assertNull(site.click(R.id.btnMainActivity_QuickScan));
        assertEquals(site.main.getString(R.string.visitSelectDestination), ShadowToast.getTextOfLatestToast());

        chooseDestination(site);
        // With the camera scanner, quick scan opens BarcodeQuickCapture1Activity with
        // QUICK_BARCODE_REQUEST, the quick scan type, the complex id and the chosen House as a
        // parcel.
        ShadowActivity.IntentForResult camera = site.click(R.id.btnMainActivity_QuickScan);
        assertEquals(BarcodeQuickCapture1Activity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(AppConstants.QUICK_BARCODE_REQUEST, camera.requestCode);
        assertEquals(AppConstants.SCAN_CHARLIE_QUICK, camera.intent.getStringExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE));
        assertEquals(site.complexId, camera.intent.getStringExtra(AppConstants.INTENT_PARAM_COMPLEX));
        House house = camera.intent.getParcelableExtra(AppConstants.INTENT_PARAM_HOUSE);
        assertEquals(site.houseId, house.getId());

        // Switching the laser setting to text input makes the same button open ScanAsTextActivity,
        // flagged as a quick scan and carrying the chosen house.
        SharedPreferenceHelper.setLaserScanDevice(site.main, AppConstants.LASER_SCANNER_TEXT);
        ShadowActivity.IntentForResult laser = site.click(R.id.btnMainActivity_QuickScan);
        assertEquals(ScanAsTextActivity.class.getName(), laser.intent.getComponent().getClassName());
        assertTrue(laser.intent.getBooleanExtra(AppConstants.INTENT_PARAM_BARCODE_IS_QUICK_SCAN, false));
        assertEquals(site.houseId, ((House) laser.intent.getParcelableExtra(AppConstants.INTENT_PARAM_HOUSE)).getId());

        // The screen shows the scanned pre-approval; Accept saves the visit for the chosen house
        String preApprovalId = seedPreApproval(site, 7310, "Kim Naidoo");
        Activity scan = Robolectric.buildActivity(ScanAsTextActivity.class, laser.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) scan.findViewById(R.id.LaserScan_Result)).setText("{\"preapprovalId\":\"" + preApprovalId + "\"}");
        ShadowLooper.idleMainLooper();
        scan.findViewById(R.id.btnBarcodeQuick_Ok).performClick();
        ShadowLooper.idleMainLooper();
        String visitId = site.onlyChild("complexVisits");
        Visit visit = new Visit(GateSite.read("visits/" + visitId));
        assertEquals("approved", visit.getStatus());
        assertEquals(site.houseId, visit.getHouseId());
        assertEquals(preApprovalId, visit.getPreapprovalIdForVisit());
    }

    /** preApproval/{id} valid now for the site's house, and its numeric code under codes/. */
    static String seedPreApproval(GateSite site, int code, String visitorName) {
        // Random id prefixed with "p", with the UUID's dashes removed. The window runs from one
        // hour before now to one hour after (3600000 ms each way), so it is valid while the test
        // runs.
        String preApprovalId = "p" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> preApproval = new HashMap<>();
        preApproval.put("isActive", true);
        preApproval.put("validFrom", System.currentTimeMillis() - 3600000L);
        preApproval.put("validTo", System.currentTimeMillis() + 3600000L);
        preApproval.put("complexId", site.complexId);
        preApproval.put("houseId", site.houseId);
        preApproval.put("houseDescription", "12 Oak Road");
        preApproval.put("visitor/name", visitorName);
        // Every field becomes its own path under preApproval/{id}, so "visitor/name" lands as the
        // nested visitor.name. The code index is written in the same single updateChildren call,
        // and idling lets local listeners see both.
        Map<String, Object> update = new HashMap<>();
        for (Map.Entry<String, Object> entry : preApproval.entrySet()) {
            update.put("preApproval/" + preApprovalId + "/" + entry.getKey(), entry.getValue());
        }
        update.put("codes/" + site.complexId + "/preApproval/" + code + "/preApprovalId", preApprovalId);
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        ShadowLooper.idleMainLooper();
        return preApprovalId;
    }

    /** PasscodeActivity's OK: RESULT_CANCELED with the typed code. */
    static void enterCode(GateSite site, String code) {
        // The request must open PasscodeActivity, and the typed code goes back in
        // INTENT_PARAM_PASSCODE_RESULT.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_PreApprovalCode);
        assertEquals(PasscodeActivity.class.getName(), started.intent.getComponent().getClassName());
        Intent data = new Intent();
        data.putExtra(AppConstants.INTENT_PARAM_PASSCODE_RESULT, code);
        site.answer(started, Activity.RESULT_CANCELED, data);
    }

    @Test
    public void preApprovalCodeAdmitsTheVisitorAndAWrongCodeAdmitsNobody() {
        GateSite site = new GateSite("code@example.com", GateSite.flags("usesPreApproval"), false);
        String preApprovalId = seedPreApproval(site, 4821, "Bob Khumalo");

        // 9999 has no entry under codes/{complexId}/preApproval, so nothing is written and the
        // toast starts with "Pre-approval Error:".
        enterCode(site, "9999");
        assertFalse(GateSite.read("complexVisits/" + site.complexId).exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pre-approval Error:"));

        // 4821 resolves to the seeded pre-approval. The visit is approved, takes its id, house and
        // visitor name from it, and is indexed under houseVisits.
        enterCode(site, "4821");
        String visitId = site.onlyChild("complexVisits");
        Visit visit = new Visit(GateSite.read("visits/" + visitId));
        assertEquals("approved", visit.getStatus());
        assertEquals(preApprovalId, visit.getPreapprovalIdForVisit());
        assertEquals(site.houseId, visit.getHouseId());
        assertEquals("Bob Khumalo", visit.getName());
        assertTrue(GateSite.read("houseVisits/" + site.houseId + "/" + visitId).exists());
    }

    @Test
    public void preApprovedVehicleMarkedExpiredStaysExpiredInTheVisit() {
        // The vehicle's registration and its isExpired flag are added to the pre-approval after
        // seeding. The visit must carry both unchanged.
        GateSite site = new GateSite("expired@example.com", GateSite.flags("usesPreApproval"), false);
        String preApprovalId = seedPreApproval(site, 2718, "Sam Pillay");
        GateSite.write("preApproval/" + preApprovalId + "/vehicle/registration", "CA654321");
        GateSite.write("preApproval/" + preApprovalId + "/vehicle/isExpired", true);

        enterCode(site, "2718");

        String visitId = site.onlyChild("complexVisits");
        assertEquals("CA654321", GateSite.read("visits/" + visitId + "/vehicle/registration").getValue());
        assertEquals(true, GateSite.read("visits/" + visitId + "/vehicle/isExpired").getValue());
    }

    @Test
    public void sharedPreApprovalIdIsTakenIntoTheVisit() {
        // This visit never passes through site.main. A fresh MainActivity is built from what
        // LaunchActivity forwards, while the site still supplies the ids that are checked.
        GateSite site = new GateSite("shared@example.com", GateSite.flags("usesPreApproval"), false);
        String preApprovalId = seedPreApproval(site, 5133, "Lee Park");

        // Shared into the app: LaunchActivity forwards the text to MainActivity
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, preApprovalId).setType("text/plain");
        // A plain-text ACTION_SEND holding the pre-approval id. getNextStartedActivity is the
        // intent LaunchActivity started to hand it on.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, share).setup().get();
        Intent forwarded = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        ShadowLooper.idleMainLooper();
        // Submit alone, with no destination or scan, saves the shared pre-approval as an approved
        // visit.
        main.findViewById(R.id.btnMainActivity_Submit).performClick();
        ShadowLooper.idleMainLooper();

        String visitId = site.onlyChild("complexVisits");
        Visit visit = new Visit(GateSite.read("visits/" + visitId));
        assertEquals("approved", visit.getStatus());
        assertEquals(preApprovalId, visit.getPreapprovalIdForVisit());
        assertEquals(site.houseId, visit.getHouseId());
        assertEquals("Lee Park", visit.getName());
    }

    @Test
    public void scansOpenTheScannerScreenSettingsChoose() {
        // Each laser setting maps to its scanner screen, and all of them use
        // BARCODE_CAPTURE_REQUEST. LASER_SCANNER_NONE falls back to the camera screen
        // BarcodeCapture1Activity.
        GateSite site = new GateSite("scanner@example.com", GateSite.flags("scanDriver", "captureImage"), true);
        String[][] lasers = {
                {AppConstants.LASER_SCANNER_TEXT, ScanAsTextActivity.class.getName()},
                {AppConstants.LASER_SCANNER_CHAINWAY, ScanChainwayActivity.class.getName()},
                {AppConstants.LASER_SCANNER_ZEBRA, ScanZebraActivity.class.getName()},
                {AppConstants.LASER_SCANNER_NONE, BarcodeCapture1Activity.class.getName()}};
        for (String[] laser : lasers) {
            SharedPreferenceHelper.setLaserScanDevice(site.main, laser[0]);
            ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_ScanDriver);
            assertEquals(laser[1], started.intent.getComponent().getClassName());
            assertEquals(AppConstants.BARCODE_CAPTURE_REQUEST, started.requestCode);
        }
        // With the camera2 preference on and the laser set to NONE after the loop, both the scan
        // and photo buttons open their Camera2 screens.
        SharedPreferenceHelper.setUseCamera2(site.main, true);
        assertEquals(BarcodeCapture2Activity.class.getName(), site.click(R.id.btnMainActivity_ScanDriver).intent.getComponent().getClassName());
        assertEquals(Camera2CaptureActivity.class.getName(), site.click(R.id.btnMainActivity_Photo).intent.getComponent().getClassName());
        // The third-party scanner flag on this device's node wins even while camera2 is still
        // switched on.
        GateSite.write("devices/" + AppHost.DEVICE_ID + "/thirdPartyScanner", true);
        try {
            assertEquals(SolvilioBarcodeCaptureActivity.class.getName(), site.click(R.id.btnMainActivity_ScanDriver).intent.getComponent().getClassName());
        } finally {
            // The finally block restores the device node and both preferences even when the
            // assertion fails.
            GateSite.write("devices/" + AppHost.DEVICE_ID + "/thirdPartyScanner", null);
            SharedPreferenceHelper.setUseCamera2(site.main, false);
            SharedPreferenceHelper.setLaserScanDevice(site.main, AppConstants.LASER_SCANNER_NONE);
        }
    }

    @Test
    public void locationIsAskedForAndOnceGrantedVisitsStillSave() {
        // Building the site leaves MainActivity having asked for location under LOCATION_REQUEST,
        // and fine location is among the permissions requested.
        GateSite site = new GateSite("location@example.com", GateSite.flags("scanDriver"), true);
        ShadowActivity.PermissionsRequest request = shadowOf(site.main).getLastRequestedPermission();
        assertEquals(AppConstants.LOCATION_REQUEST, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Granted as Android would answer: monitoring starts (Google Play services can't connect here)
        shadowOf(site.main.getApplication()).grantPermissions(request.requestedPermissions);
        site.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        chooseDestination(site);
        scanDriver(site, "Tom Smith", "7001015009081");
        site.click(R.id.btnMainActivity_Submit);

        String visitId = site.onlyChild("complexVisits");
        assertEquals("approved", GateSite.read("visits/" + visitId + "/status").getValue());
    }

    @Test
    public void locationGrantedInSettingsBeforeMonitoringStartsStillLetsVisitsSave() {
        // Here the open request is never answered. Permissions are granted only in the shadow
        // application, and a visit must still save and be approved.
        GateSite site = new GateSite("location-settings@example.com", GateSite.flags("scanDriver"), true);
        // The app's own request is left open; the guard grants location in the system settings
        shadowOf(site.main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        chooseDestination(site);
        scanDriver(site, "Tom Smith", "7001015009081");
        site.click(R.id.btnMainActivity_Submit);

        String visitId = site.onlyChild("complexVisits");
        assertEquals("approved", GateSite.read("visits/" + visitId + "/status").getValue());
    }

    /** The camera scanner's answer for a QR code. */
    private static void scanQrCode(GateSite site, BarcodeResultCharlieQrCode result) {
        // Same shape as scanDriver, carrying the QR result and its type. No complex extra is
        // checked.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_ScanQrCode);
        assertEquals(AppConstants.SCAN_CHARLIE_QRCODE, started.intent.getStringExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE));
        Intent data = new Intent();
        data.putExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT, result);
        data.putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, AppConstants.SCAN_CHARLIE_QRCODE);
        site.answer(started, Activity.RESULT_CANCELED, data);
    }

    @Test
    public void aQrCodeWithNothingForThisSiteIsRefused() {
        // The passport's only pre-approval points at complex "c-elsewhere", not this site's
        // complex. The scan is refused with the invalid-QR toast.
        GateSite site = new GateSite("qr-elsewhere@example.com", GateSite.flags("captureQrCode"), false);
        // A passport whose only pre-approval is at another site
        HashMap<String, String> elsewhere = new HashMap<>();
        elsewhere.put("complexId", "c-elsewhere");
        HashMap<String, HashMap<String, String>> preapprovals = new HashMap<>();
        preapprovals.put("p-elsewhere", elsewhere);
        BarcodeResultCharlieQrCode result = new BarcodeResultCharlieQrCode();
        result.getQrCode().setPassportId("P7731");
        result.getQrCode().setPreapprovals(preapprovals);
        scanQrCode(site, result);

        assertEquals("Invalid QR code.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPreApprovalForAHouseNotInTheGuardsListIsSavedForThatHouse() {
        // The pre-approval is moved to house "h-lodge", "Gate Lodge", which is not the site's
        // house, and no destination is chosen. The visit still takes that house's id, description
        // and House object.
        GateSite site = new GateSite("qr-lodge@example.com", GateSite.flags("captureQrCode"), false);
        String preApprovalId = seedPreApproval(site, 3911, "Nia Brown");
        GateSite.write("preApproval/" + preApprovalId + "/houseId", "h-lodge");
        GateSite.write("preApproval/" + preApprovalId + "/houseDescription", "Gate Lodge");
        BarcodeResultCharlieQrCode result = new BarcodeResultCharlieQrCode();
        result.getQrCode().setPreapprovalId(preApprovalId);
        scanQrCode(site, result);
        site.click(R.id.btnMainActivity_Submit);

        String visitId = site.onlyChild("complexVisits");
        Visit visit = new Visit(GateSite.read("visits/" + visitId));
        assertEquals("approved", visit.getStatus());
        assertEquals("h-lodge", visit.getHouseId());
        assertEquals("Gate Lodge", visit.getHouseDescription());
        assertEquals("h-lodge", visit.getHouse().getId());
    }

    @Test
    public void scannedQrCodeBringsItsPreApprovalIntoTheVisit() {
        // The QR result carries only the pre-approval id. Submit then saves an approved visit with
        // that pre-approval's house and visitor name.
        GateSite site = new GateSite("qr@example.com", GateSite.flags("captureQrCode"), false);
        String preApprovalId = seedPreApproval(site, 3904, "Nia Brown");

        BarcodeResultCharlieQrCode result = new BarcodeResultCharlieQrCode();
        result.getQrCode().setPreapprovalId(preApprovalId);
        scanQrCode(site, result);
        site.click(R.id.btnMainActivity_Submit);

        String visitId = site.onlyChild("complexVisits");
        Visit visit = new Visit(GateSite.read("visits/" + visitId));
        assertEquals("approved", visit.getStatus());
        assertEquals(preApprovalId, visit.getPreapprovalIdForVisit());
        assertEquals(site.houseId, visit.getHouseId());
        assertEquals("Nia Brown", visit.getName());
    }
}
