/*
 * The guard's main screen: it shows the signed-in guard and site, puts Settings and Exit behind
 * the device's passcodes, and builds one Visit from a destination, scans, photos and capture items
 * before saving it as an entry or an exit. The views are bound in onCreate, but everything that
 * needs the security service (VisitHelper, the site's flags, a shared pre-approval id) waits for
 * onSecurityServiceConnected. Every screen started for a result answers through onActivityResult,
 * which passes the data first to the passcode check and then to the visit handling. VisitHelper
 * reports back through mVisitHelperListener, where a completed visit or exit shows an approval
 * dialog, moves and uploads its photos and resets the capture state.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.IImageUploaderListener;
import com.cysarel.appsecurity.Interfaces.IVisitHelperListener;
import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.helper.ImageUploader;
import com.cysarel.appsecurity.helper.LocationService;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.helper.VisitHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.cysarel.appsecurity.model.Complex;
import com.cysarel.appsecurity.model.ComplexCaptureItem;
import com.cysarel.appsecurity.model.Device;
import com.cysarel.appsecurity.model.Exit;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.VisitCaptureItem;
import com.cysarel.appsecurity.model.VisitExitBase;
import com.cysarel.appsecurity.model.VisitMatchResult;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.cysarel.appsecurity.security.Command;
import com.cysarel.appsecurity.security.ISecurityServiceListener;
import com.cysarel.appsecurity.security.SecurityIntentBuilder;
import com.cysarel.appsecurity.security.SecurityService;
import com.cysarel.appsecurity.security.SecurityServiceListener;
import com.cysarel.appsecurity.security.SigninEvent;
import com.cysarel.appsecurity.ui.scan.ScanAsTextActivity;
import com.cysarel.appsecurity.ui.scan.ScanChainwayActivity;
import com.cysarel.appsecurity.ui.scan.ScanZebraActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The guard's main screen, reached from LaunchActivity once he is signed in.
 */
public class MainActivity extends BaseActivity {
    /**
     * Serves as the log tag and also as the key under which the session listener is added and
     * later removed in onStop.
     */
    private static final String TAG = "MainActivity";

    private TextView txtGuard;
    private TextView txtSite;

    // Visit registration: the visit being captured, its destination and the screens that fill it
    private VisitHelper mVisitHelper;
    /**
     * Starts empty and is replaced by a new Visit after each completed visit or exit. Scans,
     * capture items and resolved pre-approvals are merged into it in the meantime.
     */
    private Visit mVisit = new Visit();
    /**
     * Set from DestinationActivity or from the house id of a resolved visit. The quick scan needs
     * it, and it is cleared after each completion.
     */
    private House mSelectedHouse;
    /**
     * Index formatted into the temp photo's file name. It stays 0 unless the site allows several
     * images, so on a single-image site each photo reuses the same name.
     */
    private int mImageNumber = 0;
    /**
     * Pre-approval id received as EXTRA_TEXT. It is kept until VisitHelper exists and then
     * consumed once by processSharedText.
     */
    private String mSharedText;
    /**
     * Latest approval dialog; each completion replaces this reference.
     */
    private ApproveDialog mApproveDialog;

    private TextView txtVisit;
    /**
     * Counts only while visible; see isExit.
     */
    private CheckBox chkIsExit;
    /**
     * These buttons are shown or hidden by showVisitControls according to the logged-in site's
     * flags.
     */
    private Button btnScanDriver;
    private Button btnScanVehicle;
    private Button btnScanQrCode;
    private Button btnPhoto;
    private Button btnPhotos;
    private Button btnCaptureItems;
    private Button btnQuickScan;
    private Button btnPreApprovalCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        if(SharedPreferenceHelper.getUseLightTheme(this)) setTheme(R.style.AppTheme_Light); else setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtGuard = findViewById(R.id.txtMainActivity_Guard);
        txtSite = findViewById(R.id.txtMainActivity_Site);
        setupSessionButtons();
        // setupVisit needs the views bound above. Its call to showVisitControls hides every
        // site-dependent control while the service is not yet connected.
        setupVisit();
    }

    /** Sites, Settings, Exit (these two only behind the device's codes) and Visit errors. */
    private void setupSessionButtons() {
        findViewById(R.id.btnMainActivity_Sites).setOnClickListener(v ->
                startActivity(new Intent(this, GuardInvitationActivity.class)));
        // Settings and Exit first open PasscodeActivity. The request code tells onPasscodeResult
        // which device code to compare the typed code with.
        findViewById(R.id.btnMainActivity_Settings).setOnClickListener(v ->
                askPasscode(AppConstants.SETTINGS_CODE_REQUEST, "Settings"));
        findViewById(R.id.btnMainActivity_Exit).setOnClickListener(v ->
                askPasscode(AppConstants.EXIT_CODE_REQUEST, "Exit"));
        findViewById(R.id.btnMainActivity_VisitErrors).setOnClickListener(v ->
                startActivity(new Intent(this, NotMyVisitActivity.class)));
    }

    /**
     * The request code comes back with the result, which is how onPasscodeResult tells Settings
     * from Exit.
     */
    private void askPasscode(int requestCode, String title) {
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra(AppConstants.INTENT_PARAM_PASSCODE_TITLE, title);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The base activity calls this once it has bound the security service.
     * getSecurityServiceInterface can be null before then (onStop and showVisitControls check for
     * that), so the session display and VisitHelper are set up here rather than in onCreate.
     */
    @Override
    protected void onSecurityServiceConnected() {
        super.onSecurityServiceConnected();
        listenToSession();
        onVisitServiceConnected();
    }

    /** Shows the guard, his site and what it lets him capture, now and whenever the service reports a change. */
    private void listenToSession() {
        // The listener is registered under TAG, which onStop uses to remove it. A site change
        // refreshes both the header and the visit controls, because the site's flags decide which
        // controls appear.
        getSecurityServiceInterface().addListener(new SecurityServiceListener(new ISecurityServiceListener() {
            @Override public void OnUpdateUser() { showSession(); }
            @Override public void OnDataSyncing(Boolean isSyncing) { }
            @Override public void OnSignInFailure(SigninEvent event) { }
            @Override public void OnSignOut() { showSession(); }
            @Override public void OnImageSaved(String path) { }
            @Override public void OnComplexChanged() { showSession(); showVisitControls(); }
            @Override public void OnConnectedStateChanged() { }
        }, TAG));
        // Shows the current state right away rather than waiting for the first event.
        showSession();
    }

    private void showSession() {
        SecurityService.SecurityServiceInterface session = getSecurityServiceInterface();
        txtGuard.setText(session.getLoggedOnUser() == null ? "" : session.getLoggedOnUser().getFirstName());
        // Falls back to the noLoggedIntoComplex text when no site is selected.
        txtSite.setText(session.getLoggedIntoComplex() == null
                ? getString(R.string.noLoggedIntoComplex) : session.getLoggedIntoComplex().getName());
    }

    @Override
    protected void onStop() {
        // Removes the listener added in listenToSession. The null check covers a stop that happens
        // before the service was bound.
        if (getSecurityServiceInterface() != null) getSecurityServiceInterface().removeListener(TAG);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each handler filters by request code, so a passcode result for the pre-approval code
        // reaches only the visit handler.
        onPasscodeResult(requestCode, data);
        onVisitActivityResult(requestCode, resultCode, data);
    }

    /**
     * PasscodeActivity answers OK with RESULT_CANCELED plus the typed code, its own Cancel with 16
     * and no code: the extra decides, not the result code.
     */
    private void onPasscodeResult(int requestCode, Intent data) {
        // A result without this extra is either a cancelled passcode screen or another screen's
        // answer; either way there is nothing to check.
        if (data == null || !data.hasExtra(AppConstants.INTENT_PARAM_PASSCODE_RESULT)) return;
        String code = data.getStringExtra(AppConstants.INTENT_PARAM_PASSCODE_RESULT);
        // A wrong code, or a code sent with some other request, does nothing. The device record
        // holds both codes.
        Device device = getSecurityServiceInterface().getDevice();
        if (requestCode == AppConstants.SETTINGS_CODE_REQUEST && code.equals(device.getSettingsCode())) {
            startActivityForResult(new Intent(this, SettingsActivity.class), AppConstants.SETTINGS);
        } else if (requestCode == AppConstants.EXIT_CODE_REQUEST && code.equals(device.getExitCode())) {
            // Exit sends the STOP command to the security service and then closes this screen.
            startService(new SecurityIntentBuilder(this).setCommand(Command.STOP).build());
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Text shared while this screen already exists arrives here. If VisitHelper is not ready
        // yet, processSharedText leaves the text in mSharedText for onVisitServiceConnected.
        super.onNewIntent(intent);
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            mSharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            processSharedText();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location monitoring starts when the location permission is granted. A denial, or an
        // empty result from an interrupted request, leaves it off.
        if (requestCode == AppConstants.LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationService.getInstance().startLocationMonitoring(this);
        }
    }

    // <editor-fold desc="Visit registration">

    /**
     * The visit's buttons; a pre-approval id shared into the app; location for the visits.
     */
    private void setupVisit() {
        txtVisit = findViewById(R.id.txtMainActivity_Visit);
        chkIsExit = findViewById(R.id.chkMainActivity_IsExit);
        btnScanDriver = findViewById(R.id.btnMainActivity_ScanDriver);
        btnScanVehicle = findViewById(R.id.btnMainActivity_ScanVehicle);
        btnScanQrCode = findViewById(R.id.btnMainActivity_ScanQrCode);
        btnPhoto = findViewById(R.id.btnMainActivity_Photo);
        btnPhotos = findViewById(R.id.btnMainActivity_Photos);
        btnCaptureItems = findViewById(R.id.btnMainActivity_CaptureItems);
        btnQuickScan = findViewById(R.id.btnMainActivity_QuickScan);
        btnPreApprovalCode = findViewById(R.id.btnMainActivity_PreApprovalCode);

        // The chosen House comes back to onVisitActivityResult under DESTINATION_REQUEST.
        findViewById(R.id.btnMainActivity_Destination).setOnClickListener(v ->
                startActivityForResult(new Intent(this, DestinationActivity.class), AppConstants.DESTINATION_REQUEST));
        // Each scan button passes its barcode type. onBarcodeResult reads the type back from the
        // result to decide how to parse it.
        btnScanDriver.setOnClickListener(v -> startBarcodeScanner(AppConstants.SCAN_DRIVER_LICENSE));
        btnScanVehicle.setOnClickListener(v -> startBarcodeScanner(AppConstants.SCAN_MOTOR_VEHICLE));
        btnScanQrCode.setOnClickListener(v -> startBarcodeScanner(AppConstants.SCAN_CHARLIE_QRCODE));
        btnPhoto.setOnClickListener(v -> startCamera());
        btnPhotos.setOnClickListener(v -> startActivity(new Intent(this, PhotoPreviewActivity.class)));
        btnCaptureItems.setOnClickListener(v -> startCaptureItems());
        btnQuickScan.setOnClickListener(v -> startQuickScanner());
        // The pre-approval code reuses PasscodeActivity with its own title, label and hint. The
        // typed text returns under PREAPPROVAL_CODE_REQUEST.
        btnPreApprovalCode.setOnClickListener(v -> {
            Intent intent = new Intent(this, PasscodeActivity.class);
            intent.putExtra(AppConstants.INTENT_PARAM_PASSCODE_TITLE, getString(R.string.preApprovalCodeTitle));
            intent.putExtra(AppConstants.INTENT_PARAM_PASSCODE_LABEL, getString(R.string.preApprovalCodeLabel));
            intent.putExtra(AppConstants.INTENT_PARAM_PASSCODE_HINT, getString(R.string.preApprovalCodeHint));
            startActivityForResult(intent, AppConstants.PREAPPROVAL_CODE_REQUEST);
        });
        findViewById(R.id.btnMainActivity_Submit).setOnClickListener(v -> submitVisit());
        showVisitControls();
        // Text shared at launch is only stored here; it is processed after the service connects.
        mSharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // onRequestPermissionsResult calls this again once LOCATION_REQUEST is granted.
        LocationService.getInstance().startLocationMonitoring(this);
    }

    /**
     * VisitHelper needs the service interface, so it can only be built once the service is
     * connected. Its results come back through mVisitHelperListener.
     */
    private void onVisitServiceConnected() {
        mVisitHelper = new VisitHelper(mVisitHelperListener, getSecurityServiceInterface());
        showVisitControls();
        // Any pending shared text can be resolved now that mVisitHelper exists.
        processSharedText();
    }

    /**
     * Offers only what the logged-in site's flags allow.
     */
    private void showVisitControls() {
        // Before the service connects, or when no site is selected, every control below is hidden.
        Complex complex = getSecurityServiceInterface() == null ? null : getSecurityServiceInterface().getLoggedIntoComplex();
        boolean hasComplex = complex != null;
        setVisible(chkIsExit, hasComplex && complex.getUsesExit());
        setVisible(btnScanDriver, hasComplex && complex.getScanDriver());
        setVisible(btnScanVehicle, hasComplex && complex.getScanVehicle());
        setVisible(btnScanQrCode, hasComplex && complex.getCaptureQrCode());
        setVisible(btnPhoto, hasComplex && complex.getCaptureImage());
        setVisible(btnPhotos, hasComplex && complex.getCaptureImage());
        // Capture items need at least one item defined for the site.
        setVisible(btnCaptureItems, hasComplex && complex.getCaptureItems().size() > 0);
        setVisible(btnQuickScan, hasComplex && complex.getUsesPreApproval());
        setVisible(btnPreApprovalCode, hasComplex && complex.getUsesPreApproval());
        // On a site without exits the box is also unticked, so no hidden tick stays behind.
        if (hasComplex && !complex.getUsesExit()) chkIsExit.setChecked(false);
        showVisit();
    }

    private void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * What has been captured so far: destination, visitor, vehicle, photos and items.
     */
    private void showVisit() {
        StringBuilder text = new StringBuilder();
        // Each captured part adds one line. The photo count is read from the temp folder on disk,
        // not from mImageNumber.
        text.append(mSelectedHouse != null ? mSelectedHouse.description() : getString(R.string.visitNoDestination));
        if (mVisit.getVisitor() != null) text.append('\n').append(mVisit.getVisitor().getDescription());
        if (mVisit.getVehicle() != null) text.append('\n').append(mVisit.getVehicle().getRegistration());
        int photos = new ImageHelper(this).setDirectoryName(AppConstants.CHARLIE_TEMP_IMAGE_DIRECTORY).getFiles().length;
        if (photos > 0) text.append('\n').append(getString(R.string.visitPhotos, photos));
        for (VisitCaptureItem item : mVisit.getVisitCaptureItems()) {
            // Only items that have a value are listed.
            if (!item.getValue().isEmpty()) text.append('\n').append(item.getTitle()).append(": ").append(item.getValue());
        }
        txtVisit.setText(text.toString());
    }

    private boolean isExit() {
        // A ticked box that has been hidden (on a site without exits) still counts as an entry.
        return chkIsExit.getVisibility() == View.VISIBLE && chkIsExit.isChecked();
    }

    /**
     * Opens the scanner screen Settings chooses: a laser scanner, or the camera (the third-party
     * scanner when the device record says so, else the camera API the UseCamera2 setting picks).
     */
    private void startBarcodeScanner(String barcodeType) {
        // A laser scanner chosen in Settings takes precedence over every camera scanner.
        Intent intent = getLaserScannerIntent();
        if (intent == null) {
            // Without a device record, the camera choice falls to the UseCamera2 setting.
            Device device = getSecurityServiceInterface() == null ? null : getSecurityServiceInterface().getDevice();
            if (device != null && device.getThirdPartyScanner()) {
                intent = new Intent(this, SolvilioBarcodeCaptureActivity.class);
            } else if (SharedPreferenceHelper.getUseCamera2(this)) {
                intent = new Intent(this, BarcodeCapture2Activity.class);
            } else {
                intent = new Intent(this, BarcodeCapture1Activity.class);
            }
        }
        intent.putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, barcodeType);
        // The site id goes along with the barcode type. Every scanner answers under
        // BARCODE_CAPTURE_REQUEST.
        intent.putExtra(AppConstants.INTENT_PARAM_COMPLEX, getSecurityServiceInterface().getLoggedIntoComplexId());
        startActivityForResult(intent, AppConstants.BARCODE_CAPTURE_REQUEST);
    }

    /**
     * The screen of the laser scanner Settings chooses, or null when it is the camera.
     */
    private Intent getLaserScannerIntent() {
        // Any value other than the three known scanners means the camera.
        switch (SharedPreferenceHelper.getLaserScanDevice(this)) {
            case AppConstants.LASER_SCANNER_TEXT:
                return new Intent(this, ScanAsTextActivity.class);
            case AppConstants.LASER_SCANNER_CHAINWAY:
                return new Intent(this, ScanChainwayActivity.class);
            case AppConstants.LASER_SCANNER_ZEBRA:
                return new Intent(this, ScanZebraActivity.class);
            default:
                return null;
        }
    }

    /**
     * The quick pre-approval scan saves the visit itself, for the chosen destination.
     */
    private void startQuickScanner() {
        // The quick scan is refused without a destination, because the house is passed to the
        // scanner.
        if (mSelectedHouse == null) {
            Toast.makeText(this, R.string.visitSelectDestination, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = getLaserScannerIntent();
        // Without a laser scanner, the quick scan always uses BarcodeQuickCapture1Activity,
        // whatever the UseCamera2 or third-party settings say.
        if (intent == null) intent = new Intent(this, BarcodeQuickCapture1Activity.class);
        intent.putExtra(AppConstants.INTENT_PARAM_BARCODE_IS_QUICK_SCAN, true);
        intent.putExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE, AppConstants.SCAN_CHARLIE_QUICK);
        intent.putExtra(AppConstants.INTENT_PARAM_COMPLEX, getSecurityServiceInterface().getLoggedIntoComplexId());
        intent.putExtra(AppConstants.INTENT_PARAM_HOUSE, mSelectedHouse);
        // QUICK_BARCODE_REQUEST has no case in onVisitActivityResult, so a result carrying data
        // only refreshes the summary.
        startActivityForResult(intent, AppConstants.QUICK_BARCODE_REQUEST);
    }

    /**
     * One photo per visit unless the site allows several; a new photo then replaces the last one.
     */
    private void startCamera() {
        Complex complex = getSecurityServiceInterface().getLoggedIntoComplex();
        // Incrementing before the capture numbers the photos on a multi-image site 1, 2, 3; on
        // other sites every photo gets number 0.
        if (complex != null && complex.getAllowMultipleImages()) mImageNumber++;
        Intent intent = new Intent(this, SharedPreferenceHelper.getUseCamera2(this) ? Camera2CaptureActivity.class : Camera1CaptureActivity.class);
        // Locale.US keeps the number's digits independent of the device's locale.
        intent.putExtra(AppConstants.CAMERA_RESULT_FILENAME, String.format(Locale.US, AppConstants.CHARLIE_TEMP_FILE_NAME_FORMAT, mImageNumber));
        startActivityForResult(intent, AppConstants.CAMERA_IMAGE_REQUEST);
    }

    private void startCaptureItems() {
        Complex complex = getSecurityServiceInterface().getLoggedIntoComplex();
        if (complex == null) return;
        Intent intent = new Intent(this, CaptureItemsActivity.class);
        // Both lists are copied into ArrayLists because the extra takes an ArrayList. The edited
        // visit items return under VISIT_CAPTURE_ITEMS_REQUEST.
        intent.putParcelableArrayListExtra(AppConstants.INTENT_PARAM_VISIT_CAPTURE_ITEMS, new ArrayList<>(mVisit.getVisitCaptureItems()));
        intent.putParcelableArrayListExtra(AppConstants.INTENT_PARAM_COMPLEX_CAPTURE_ITEMS, new ArrayList<>(complex.getCaptureItems()));
        startActivityForResult(intent, AppConstants.VISIT_CAPTURE_ITEMS_REQUEST);
    }

    /**
     * An entry is saved once the site's mandatory items are captured; an exit is first matched to
     * the open visits.
     */
    private void submitVisit() {
        // Without VisitHelper (service not connected) or a site, nothing can be saved.
        if (mVisitHelper == null || getSecurityServiceInterface().getLoggedIntoComplex() == null) {
            Toast.makeText(this, R.string.noLoggedIntoComplex, Toast.LENGTH_LONG).show();
            return;
        }
        if (isExit()) {
            // The exit is stamped with the current site id before it is built. The match result
            // comes back through onMatchFoundForExit.
            mVisit.setComplexId(getSecurityServiceInterface().getLoggedIntoComplexId());
            Exit exit = mVisitHelper.buildExitFromVisit(mVisit);
            mVisitHelper.findMatchingExit(exit);
        } else {
            List<ComplexCaptureItem> complexCaptureItems = getSecurityServiceInterface().getLoggedIntoComplex().getCaptureItems();
            // Checks the visit's items against the site's item definitions; a failure blocks the
            // save.
            if (mVisit.areCaptureItemsInValid(complexCaptureItems)) {
                Toast.makeText(this, R.string.visitCaptureItemsRequired, Toast.LENGTH_LONG).show();
                return;
            }
            // Completion and errors come back through mVisitHelperListener, which resets the
            // capture.
            mVisitHelper.processVisit(mVisit, mSelectedHouse);
        }
    }

    private void onVisitActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker screens answer with RESULT_CANCELED and extras; 16 is their own Cancel.
        if (resultCode != RESULT_CANCELED) return;
        // The exit-match result is handled before the null-data check, because missing data still
        // means no match was chosen, and the exit is then saved unmatched.
        if (requestCode == AppConstants.VISIT_REQUEST) {
            // VisitPreviewActivity: the visit the exit matches, or none to go on without a match
            VisitMatchResult match = data == null ? null : data.getParcelableExtra(AppConstants.INTENT_PARAM_EXITMATCH_VISIT);
            if (match != null) {
                mVisitHelper.processExitWithMatch(match);
            } else {
                mVisitHelper.processExit(mVisit);
            }
            return;
        }
        // Every other handled screen must send data back.
        if (data == null) return;
        switch (requestCode) {
            case AppConstants.DESTINATION_REQUEST:
                // A result without a house keeps the previous destination.
                if (data.hasExtra(AppConstants.INTENT_PARAM_HOUSE)) {
                    mSelectedHouse = data.getParcelableExtra(AppConstants.INTENT_PARAM_HOUSE);
                }
                break;
            case AppConstants.BARCODE_CAPTURE_REQUEST:
                onBarcodeResult(data);
                break;
            case AppConstants.CAMERA_IMAGE_REQUEST:
                // The photo stays in the temp folder; only a failure is reported.
                if (!data.getBooleanExtra(AppConstants.CAMERA_RESULT, false)) {
                    Toast.makeText(this, R.string.visitPhotoFailed, Toast.LENGTH_LONG).show();
                }
                break;
            case AppConstants.VISIT_CAPTURE_ITEMS_REQUEST:
                ArrayList<VisitCaptureItem> items = data.getParcelableArrayListExtra(AppConstants.INTENT_PARAM_VISIT_CAPTURE_ITEMS);
                if (items != null) mVisit.setVisitCaptureItems(items);
                break;
            case AppConstants.PREAPPROVAL_CODE_REQUEST:
                // The text is trimmed before parsing, so " 1234 " gives 1234. Blank or non-numeric
                // text, or a missing extra (which throws inside the try), leaves code at 0, and 0
                // is still passed to VisitHelper.
                int code = 0;
                try {
                    code = Integer.parseInt(data.getStringExtra(AppConstants.INTENT_PARAM_PASSCODE_RESULT).trim());
                } catch (Exception e) {
                    Log.d(TAG, "Pre-approval code is not a number");
                }
                // The last argument is true for an entry and false when the exit box is shown and
                // ticked.
                mVisitHelper.processPreApprovalCode(code, mSelectedHouse, !isExit());
                break;
        }
        // Refreshes the summary after every result that reaches this point, including request
        // codes without a case.
        showVisit();
    }

    /**
     * The scanned visitor or vehicle goes into the visit; a QR code is resolved to a visit and
     * merged into it.
     */
    private void onBarcodeResult(Intent data) {
        // An unknown or missing barcode type matches none of the branches and is ignored.
        String barcodeType = data.getStringExtra(AppConstants.INTENT_PARAM_BARCODE_TYPE);
        if (AppConstants.SCAN_DRIVER_LICENSE.equals(barcodeType)) {
            BarcodeResultDriverLicense result = data.getParcelableExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT);
            if (result == null) return;
            // A second licence scan merges into the existing visitor rather than replacing it,
            // whereas a vehicle scan replaces the vehicle.
            if (mVisit.getVisitor() == null) {
                mVisit.setVisitor(result.getVisitor());
            } else {
                mVisit.getVisitor().MergeVisitor(result.getVisitor());
            }
        } else if (AppConstants.SCAN_MOTOR_VEHICLE.equals(barcodeType)) {
            BarcodeResultVehicleLicense result = data.getParcelableExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT);
            if (result == null) return;
            mVisit.setVehicle(result.getVehicle());
        } else if (AppConstants.SCAN_CHARLIE_QRCODE.equals(barcodeType)) {
            BarcodeResultCharlieQrCode result = data.getParcelableExtra(AppConstants.INTENT_PARAM_BARCODE_RESULT);
            // The QR result goes to VisitHelper as it is, together with the chosen house; the
            // callback merges the resolved visit.
            mVisitHelper.getQrCodeResultAsVisit(result, mSelectedHouse, (visit, error) -> mergeIntoVisit((Visit) visit, error));
        }
    }

    /**
     * A pre-approval id shared into the app (LaunchActivity forwards it) is taken like a scanned
     * QR code.
     */
    private void processSharedText() {
        // Nothing happens until VisitHelper exists, and the text is kept for
        // onVisitServiceConnected.
        if (mVisitHelper == null || mSharedText == null || mSharedText.isEmpty()) return;
        String preapprovalId = mSharedText.trim();
        // Clearing both the field and the intent extra consumes the id, so a later call finds
        // nothing to process.
        mSharedText = null;
        getIntent().removeExtra(Intent.EXTRA_TEXT);
        mVisitHelper.getPreapprovalIdAsVisit(preapprovalId, (visit, error) -> mergeIntoVisit((Visit) visit, error));
    }

    /**
     * A visit resolved from a QR code or pre-approval names its destination; it becomes the chosen
     * one when the guard hasn't chosen yet.
     */
    private void mergeIntoVisit(Visit visit, String error) {
        // An error message takes priority. A null visit without an error shows the
        // invalidPreapproval text.
        if (error != null || visit == null) {
            Toast.makeText(this, error != null ? error : getString(R.string.invalidPreapproval), Toast.LENGTH_LONG).show();
            return;
        }
        mVisit.mergeVisit(visit);
        // A destination the guard already chose is kept. The loop keeps the last house whose id
        // matches; if none matches, no destination is set.
        if (mSelectedHouse == null && !mVisit.getHouseId().isEmpty()) {
            for (House house : getSecurityServiceInterface().getHouses()) {
                if (house.getId().equals(mVisit.getHouseId())) mSelectedHouse = house;
            }
        }
        showVisit();
    }

    /**
     * The callbacks VisitHelper uses to report saves, exit matches and errors.
     */
    private final IVisitHelperListener mVisitHelperListener = new IVisitHelperListener() {
        @Override
        public void onVisitCompleted(VisitExitBase baseVisit, Boolean isExit) {
            // The dialog and the photo names use the saved id, which is why they come before the
            // state is reset.
            showApproveDialog(baseVisit, isExit);
            // For example, prefix v with id 42 names the first photo v.42.0.jpg.
            uploadImages(isExit ? "e" : "v", baseVisit.getId());
            // The next visitor starts from an empty capture. Photos that were moved successfully
            // no longer appear in showVisit's count.
            mVisit = new Visit();
            mSelectedHouse = null;
            mImageNumber = 0;
            chkIsExit.setChecked(false);
            showVisit();
        }

        @Override
        public void onVisitProcessing(VisitExitBase baseVisit, Boolean isExit) { }

        @Override
        public void onMatchFoundForExit(ArrayList<VisitMatchResult> lstMatch) {
            // null: the exit could not be matched and the error has been shown
            if (lstMatch == null) return;
            // When no open visit matches, the exit is saved unmatched. Otherwise the guard picks
            // one in VisitPreviewActivity, which answers under VISIT_REQUEST.
            if (lstMatch.isEmpty()) {
                mVisitHelper.processExit(mVisit);
            } else {
                Intent intent = new Intent(MainActivity.this, VisitPreviewActivity.class);
                intent.putParcelableArrayListExtra(AppConstants.INTENT_PARAM_VISITS, lstMatch);
                startActivityForResult(intent, AppConstants.VISIT_REQUEST);
            }
        }

        @Override
        public void onError(String error) {
            Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
        }
    };

    private void showApproveDialog(VisitExitBase visit, boolean isExit) {
        String title = getString(isExit ? R.string.approvalTitleExit : R.string.approvalTitleVisit);
        // The fourth argument marks an entry rather than an exit.
        mApproveDialog = new ApproveDialog(this, title, visit.getId(), !isExit, getSecurityServiceInterface());
        // A final local copy lets the click handler clean up this dialog even after a later
        // completion has replaced mApproveDialog.
        final ApproveDialog approveDialog = mApproveDialog;
        approveDialog.setOnClickListeners((dialog, which) -> {
            approveDialog.cleanUp();
            dialog.dismiss();
        });
        approveDialog.getAlertDialog().show();
    }

    /**
     * Moves the photos taken for this visit or exit to CharlieImages as {prefix}.{id}.{n}.jpg and
     * uploads what is there.
     */
    private void uploadImages(String prefix, String id) {
        // The temp photos come back sorted by name, so index i follows file-name order.
        File[] photos = new ImageHelper(this).setDirectoryName(AppConstants.CHARLIE_TEMP_IMAGE_DIRECTORY).getFiles();
        ImageHelper images = new ImageHelper(this).setDirectoryName(AppConstants.CHARLIE_IMAGE_DIRECTORY);
        for (int i = 0; i < photos.length; i++) {
            // A failed rename is only logged, and that photo stays in the temp folder.
            if (!photos[i].renameTo(images.getFile(String.format(Locale.US, "%s.%s.%d.jpg", prefix, id, i)))) {
                Log.e(TAG, "Could not move " + photos[i]);
            }
        }
        // Every file in CharlieImages is uploaded, including any left from earlier visits, not
        // only the ones just moved.
        File[] files = images.getFiles();
        if (files.length > 0) {
            new ImageUploader(getApplicationContext(), mImageUploaderListener).execute(files);
        }
    }

    /**
     * Only errors are logged; start, progress and end are ignored.
     */
    private final IImageUploaderListener mImageUploaderListener = new IImageUploaderListener() {
        @Override
        public void OnStart() { }

        @Override
        public void OnProgress(int progress) { }

        @Override
        public void OnError(String error) {
            Log.e(TAG, error);
        }

        @Override
        public void OnEnd() { }
    };

    // </editor-fold desc="Visit registration">
}
