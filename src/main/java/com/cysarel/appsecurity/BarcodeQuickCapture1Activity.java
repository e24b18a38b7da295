/*
 * Runs a camera-and-NFC scanning screen that turns a scanned code into a pre-approval lookup and
 * shows the result, which the guard can accept or cancel. Camera frames go to the BarcodeManager
 * singleton; when it reports state 1, its raw bytes go to mDecoder. NFC tags go through
 * processNfcValue, and the QR types are first looked up under "passport" in Firebase and turned
 * into JSON before decoding. The decoder listener acts only while mEnableScanning is true. It
 * derives a pre-approval id from the complex and house, asks mVisitHelper for the record and fills
 * the result panel. mVisitHelper is assigned only in onSecurityServiceConnected, so decoding and
 * Accept rely on that callback having run.
 */
package com.cysarel.appsecurity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysarel.appsecurity.Interfaces.INfcListener;
import com.cysarel.appsecurity.Interfaces.IVisitHelperListener;
import com.cysarel.appsecurity.barcode.BaseDecoder;
import com.cysarel.appsecurity.barcode.CharlieQrCodeDecoder;
import com.cysarel.appsecurity.barcode.IBarcodeDecoder;
import com.cysarel.appsecurity.helper.BarcodeManager;
import com.cysarel.appsecurity.helper.CameraHelper;
import com.cysarel.appsecurity.helper.NfcHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.helper.VisitHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.CharlieQrCode;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.PreApproval;
import com.cysarel.appsecurity.model.VisitExitBase;
import com.cysarel.appsecurity.model.VisitMatchResult;
import com.cysarel.appsecurity.ui.camera.Camera1BaseActivity;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;

public class BarcodeQuickCapture1Activity extends Camera1BaseActivity implements INfcListener {
    /**
     * Written as the source tag of every scan-log entry this activity makes.
     */
    private static final String TAG = BarcodeQuickCapture1Activity.class.getSimpleName();

    /**
     * Checked by the decoder listener before it acts on a result. It starts false, so nothing
     * decoded is used until the scan button is pressed, and switchScanning flips it.
     */
    private boolean mEnableScanning = false;
    private boolean mIsFlashOn;
    private IBarcodeDecoder mDecoder;

    private Button mButtonAccept;
    private ImageButton mChkFlash;
    private ImageButton mButtonScan;
    private TextView txtCameraResult;
    private TextView txtVehicleRegistration;
    private TextView txtVisitor;
    private TextView txtVehicleMake;
    private TextView txtVehicleColor;
    private ImageView imgVisitor;
    private TextView txtError;
    private LinearLayout mScanResult;
    private ImageView mScanIcon;
    private ImageView mNfcIcon;
    /**
     * Read from the "BarcodeType" intent extra. Both onCreate and processNfcValue switch on this
     * String, so the extra must be present; a switch on a null String throws NullPointerException.
     */
    private String mBarcodeType;
    /**
     * Its id is combined with the logged-in complex id to derive the pre-approval id, and it is
     * passed along with the pre-approval on Accept.
     */
    private House mHouse;

    private VisitHelper mVisitHelper;
    /**
     * Holds the pre-approval from the last successful lookup. Accept hands it to VisitHelper and
     * Cancel clears it.
     */
    private PreApproval mPreapproval;
    /**
     * mDatabaseRef and mListener hold the pending passport lookup, so decodePassport and onPause
     * can detach it before replacing or dropping it.
     */
    private DatabaseReference mDatabaseRef;
    private ValueEventListener mListener;

    @Override
    protected void onCameraError(String type, String message, Exception exception) {
        // A null or empty message is ignored, so the current status text stays on screen.
        if(message == null || message.equals("")) {
            return;
        }
        // The update is posted through runOnUiThread because a TextView must be changed on the UI
        // thread.
        runOnUiThread(() -> txtCameraResult.setText(message));
    }

    @Override
    protected void onNewFrame(byte[] data, int width, int height, int rotation) {
        try {
            if (data != null) {
                // The shared BarcodeManager is initialised with this activity's listener and the
                // first frame's width, height and rotation whenever it has no listener.
                if(BarcodeManager.getInstance().barcodeManagerListener == null) {
                    BarcodeManager.getInstance().init(mBarcodeListener, width, height, rotation);
                }
                BarcodeManager.getInstance().tryDecode(data);
            } else {
                // A null frame shows a status message and is not decoded.
                runOnUiThread(() -> txtCameraResult.setText(R.string.scanningNullSize));
            }
        } catch (Exception ex) {
            runOnUiThread(() -> txtCameraResult.setText(ex.getLocalizedMessage()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so that the inflated layout
        // uses it.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            setTheme(R.style.AppTheme_Light_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_barcode_quick_capture1);
        mIsInScanMode = true;

        // This complex id is used only for the first scan-log entry. onSecurityServiceConnected
        // logs again with the complex id from the service.
        String complex = getIntent().getStringExtra("Complex");
        mBarcodeType = getIntent().getStringExtra("BarcodeType");
        mHouse = getIntent().getParcelableExtra("House");

        // The decoder is created before any frame or NFC tag can be handed to it.
        createBarcodeDecoder();
        mPreviewFrame = findViewById(R.id.frBarcodeQuick_Preview);
        txtCameraResult = findViewById(R.id.txtBarcodeQuick_ScanResult);
        TextView scanTitle = findViewById(R.id.txtBarcodeQuick_ScanTitle);

        // A type other than these four leaves the title the layout defines.
        switch (mBarcodeType) {
            case "charlieQrCode":
                scanTitle.setText(R.string.scanQRCode);
                break;
            case "charlieQrCodeQuick":
                scanTitle.setText(R.string.scanQuickQRCode);
                break;
            case "driver":
                scanTitle.setText(R.string.scanVisitor);
                break;
            case "vehicle":
                scanTitle.setText(R.string.scanVehicle);
                break;
        }

        txtVehicleRegistration = findViewById(R.id.txtBarcodeQuick_VehicleRegistration);
        txtVehicleMake = findViewById(R.id.txtBarcodeQuick_VehicleMake);
        txtVehicleColor = findViewById(R.id.txtBarcodeQuick_VehicleColor);
        txtVisitor = findViewById(R.id.txtBarcodeQuick_Visitor);
        imgVisitor = findViewById(R.id.txtBarcodeQuick_Image);
        txtError = findViewById(R.id.txtBarcodeQuick_Error);
        mScanResult = findViewById(R.id.llBarcodeQuick_Result);
        // Hidden until a pre-approval lookup replies.
        mScanResult.setVisibility(View.GONE);
        mChkFlash = findViewById(R.id.btnBarcodeQuick_use_flash);
        // Flips the flash, updates the icon and mFlashMode through setFlash, saves the choice, and
        // only then restarts the camera so that it reopens with the new mode.
        mChkFlash.setOnClickListener(v -> {
            mIsFlashOn = !mIsFlashOn;
            setFlash();
            SharedPreferenceHelper.saveUseFlash(BarcodeQuickCapture1Activity.this, mIsFlashOn);
            restartCamera();
        });
        // The saved preference sets the initial icon and mFlashMode before onResume opens the
        // camera.
        mIsFlashOn = SharedPreferenceHelper.getUseFlash(this);
        setFlash();

        ImageButton btnSelfie = findViewById(R.id.btnBarcodeQuick_use_selfie);
        btnSelfie.setOnClickListener(v -> switchCamera());

        mButtonScan = findViewById(R.id.btnBarcodeQuick_Scan);
        mButtonScan.setOnClickListener(v -> switchScanning());

        mButtonAccept = findViewById(R.id.btnBarcodeQuick_Ok);
        // The listener disables this button on each lookup reply and re-enables it only when the
        // fetched pre-approval is valid for the logged-in complex.
        mButtonAccept.setOnClickListener(v -> {
            mVisitHelper.processPreapproval(mPreapproval, mHouse);
            mScanResult.setVisibility(View.GONE);
        });

        Button btnCancel = findViewById(R.id.btnBarcodeQuick_Cancel);
        btnCancel.setOnClickListener(v -> {
            // Discards the fetched pre-approval so a later Accept cannot submit it.
            mPreapproval = null;
            mScanResult.setVisibility(View.GONE);
        });

        mScanIcon = findViewById(R.id.BarcodeQuick_scanIcon);
        mNfcIcon = findViewById(R.id.BarcodeQuick_nfcIcon);

        SharedPreferenceHelper.writeToScanLog(BarcodeQuickCapture1Activity.this, complex, TAG, "BARCODE_START_SCAN", mBarcodeType);

        mNfcListener = this;
        setupNfc();
    }

    /**
     * Keeps the icon and mFlashMode in step. When on, this screen uses TORCH, a steady light; the
     * capture screen uses AUTO.
     */
    private void setFlash() {
        if (mIsFlashOn) {
            mChkFlash.setImageResource(R.drawable.ic_flash);
            mFlashMode = CameraHelper.FLASH_MODE.TORCH;
        } else {
            mChkFlash.setImageResource(R.drawable.ic_flash_off);
            mFlashMode = CameraHelper.FLASH_MODE.OFF;
        }
    }

    @Override
    public void onPause() {
        // Closes the barcode manager and detaches any pending passport lookup, so a reply that
        // arrives after pausing does not reach the decoder.
        BarcodeManager.getInstance().close();

        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened on every resume, after the base activity's own onResume.
        openCamera();
    }

    @Override
    protected void onSecurityServiceConnected() {
        super.onSecurityServiceConnected();
        // VisitHelper needs the security service interface, so it is built only here. Of its
        // callbacks, only onError reaches the user, as a long toast; the others do nothing.
        mVisitHelper = new VisitHelper(new IVisitHelperListener() {
            @Override
            public void onVisitProcessing(VisitExitBase base, Boolean skip) {

            }

            @Override
            public void onVisitCompleted(VisitExitBase base, Boolean skip) {

            }

            @Override
            public void onMatchFoundForExit(ArrayList<VisitMatchResult> list) {

            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }, getSecurityServiceInterface());

        SharedPreferenceHelper.writeToScanLog(BarcodeQuickCapture1Activity.this, getSecurityServiceInterface().getLoggedIntoComplexId(), TAG, "BARCODE_START_SCAN", mBarcodeType);
    }

    @Override
    public void onNfcStateChange(NfcHelper.NfcState nfcState) {
        // Maps the NFC state to the icon tint: on is approve, off is primary dark, enabled is
        // pending, not_enabled is reject. Any other state keeps the primary dark default.
        int color = getResources().getColor(R.color.colorPrimaryDark);
        switch (nfcState) {
            case on:
                color = getResources().getColor(R.color.colorApprove);
                break;
            case off:
                color = getResources().getColor(R.color.colorPrimaryDark);
                break;
            case enabled:
                color = getResources().getColor(R.color.colorPending);
                break;
            case not_enabled:
                color = getResources().getColor(R.color.colorReject);
                break;
        }

        mNfcIcon.setImageTintList(ColorStateList.valueOf(color));
    }

    @Override
    protected void onNfcTag(String value) {
        processNfcValue(value);
    }

    /**
     * Both QR types go through the passport lookup. "driver" and every other type pass the tag
     * text straight to the decoder.
     */
    private void processNfcValue(String value) {
        switch (mBarcodeType) {
            case "charlieQrCode":
            case "charlieQrCodeQuick":
                decodePassport(value);
                break;
            case "driver":
            default:
                mDecoder.decode(value);
                break;
        }
    }

    // Looks the tag value up under "passport"; falls back to the raw value when no entry exists
    private void decodePassport(String value) {
        // Any earlier lookup is detached first, so only the latest tag's reply is decoded.
        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }
        mDatabaseRef = FirebaseDatabase.getInstance().getReference().child("passport").child(value);
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                CharlieQrCode charlieQrCode;
                if (snapshot.exists()) {
                    charlieQrCode = new CharlieQrCode(snapshot);
                } else {
                    charlieQrCode = new CharlieQrCode(value);
                }
                // Both branches are turned into JSON with Gson, so the decoder's string entry
                // point handles a stored passport and a raw value the same way.
                String json = new Gson().toJson(charlieQrCode);
                mDecoder.decode(json);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                runOnUiThread(() -> txtCameraResult.setText(error.getMessage()));
            }
        };
        // A single-value listener fires once and is then removed by Firebase.
        mDatabaseRef.addListenerForSingleValueEvent(mListener);
    }

    /**
     * One CharlieQrCodeDecoder serves every barcode type. Its listener checks the result step by
     * step: null result, then missing QR code, then empty pre-approval id. Each failure beeps a
     * "boop" and shows a distinct toast.
     */
    private void createBarcodeDecoder() {
        final Context context = getApplicationContext();

        mDecoder = new CharlieQrCodeDecoder();
        mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode>) result -> {
            if (mEnableScanning) {
                // Logs a successful decode under the complex the service reports.
                SharedPreferenceHelper.writeToScanLog(getApplicationContext(), getSecurityServiceInterface().getLoggedIntoComplexId(), TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                try {
                    if (result != null) {
                        if (result.getQrCode() != null) {
                            // The id depends on both the logged-in complex and mHouse, so a code
                            // that does not match this site and destination gives null or empty.
                            String preapprovalId = result.getQrCode().getPreapprovalId(getSecurityServiceInterface().getLoggedIntoComplexId(), mHouse.getId());
                            if (preapprovalId != null && !preapprovalId.equals("")) {
                                // The reply is posted to the UI thread because it updates the
                                // views.
                                mVisitHelper.getPreapprovalById(preapprovalId, (preApproval, error) -> runOnUiThread(() -> {
                                    // Turns scanning off after a hit so the same code is not
                                    // processed repeatedly while the result is on screen; a
                                    // second reply, or the guard's own press, left it off.
                                    if (mEnableScanning) switchScanning();
                                    SharedPreferenceHelper.makeABeep();
                                    // Disabled on every reply, so a stale valid result cannot be
                                    // accepted while the new one is shown.
                                    mButtonAccept.setEnabled(false);
                                    mScanResult.setVisibility(View.VISIBLE);
                                    // A null error means the lookup succeeded.
                                    if (error == null) {
                                        mPreapproval = (PreApproval) preApproval;
                                        // A missing vehicle, or any missing field of it, is passed
                                        // as "", which displayText hides.
                                        if (mPreapproval.getVehicle() != null) {
                                            if (mPreapproval.getVehicle().getRegistration() != null) {
                                                displayText(txtVehicleRegistration, mPreapproval.getVehicle().getRegistration());
                                            } else {
                                                displayText(txtVehicleRegistration, "");
                                            }

                                            if (mPreapproval.getVehicle().getMake() != null) {
                                                displayText(txtVehicleMake, mPreapproval.getVehicle().getMake());
                                            } else {
                                                displayText(txtVehicleMake, "");
                                            }

                                            if (mPreapproval.getVehicle().getColour() != null) {
                                                displayText(txtVehicleColor, mPreapproval.getVehicle().getColour());
                                            } else {
                                                displayText(txtVehicleColor, "");
                                            }
                                        } else {
                                            displayText(txtVehicleRegistration, "");
                                            displayText(txtVehicleMake, "");
                                            displayText(txtVehicleColor, "");
                                        }

                                        if (mPreapproval.getVisitor() != null) {
                                            displayText(txtVisitor, mPreapproval.getVisitor().getDescription());
                                        } else {
                                            displayText(txtVisitor, "");
                                        }

                                        // The photo is loaded with Glide when a URL is present;
                                        // otherwise the image is cleared so the previous visitor's
                                        // photo does not remain.
                                        if (mPreapproval.getImageUrl() != null && !mPreapproval.getImageUrl().equals("")) {
                                            Glide.with(BarcodeQuickCapture1Activity.this)
                                                    .load(mPreapproval.getImageUrl())
                                                    .into(imgVisitor);
                                        } else {
                                            imgVisitor.setImageBitmap(null);
                                        }

                                        // Validity is checked against the logged-in complex. Only
                                        // a valid pre-approval enables Accept and clears the error
                                        // line.
                                        if (mPreapproval.isValid(getSecurityServiceInterface().getLoggedIntoComplexId())) {
                                            mButtonAccept.setEnabled(true);
                                            displayText(txtError, "");
                                        } else {
                                            SharedPreferenceHelper.makeABoop();
                                            displayText(txtError, getResources().getString(R.string.invalidPreapproval));
                                        }
                                    } else {
                                        SharedPreferenceHelper.makeABoop();
                                        // For example, an error "timeout" is shown as
                                        // "Pre-approval Error: timeout".
                                        displayText(txtError, String.format("Pre-approval Error: %s", error));
                                    }
                                }));
                            } else {
                                // Reached when the derived id is null or empty, meaning no
                                // pre-approval for this site or destination.
                                SharedPreferenceHelper.makeABoop();
                                Toast.makeText(context, String.format("Pre-approval Error: %s", "Not found or invalid for site / destination"), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // "Not found (2)" marks a result that has no QR code.
                            SharedPreferenceHelper.makeABoop();
                            Toast.makeText(context, String.format("Pre-approval Error: %s", "Not found (2)"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // "Not found (1)" marks a null result.
                        SharedPreferenceHelper.makeABoop();
                        Toast.makeText(context, String.format("Pre-approval Error: %s", "Not found (1)"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    SharedPreferenceHelper.makeABoop();
                    e.printStackTrace();
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * An empty value hides the view, so blank fields take no space in the panel. The value must
     * not be null, because isEmpty is called on it.
     */
    private void displayText(TextView txtView, String value) {
        if (value.isEmpty()) {
            txtView.setText("");
            txtView.setVisibility(View.GONE);
        } else {
            txtView.setText(value);
            txtView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is flipped on the calling thread and only the button tint is posted: accent when
     * scanning is on, colorHarmony1 when it is off.
     */
    private void switchScanning() {
        mEnableScanning = !mEnableScanning;
        runOnUiThread(() -> {
            Drawable wrappedDrawable = DrawableCompat.wrap(mButtonScan.getBackground());
            if (mEnableScanning) {
                DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorAccent));
            } else {
                DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorHarmony1));
            }
        });
    }

    /**
     * Handles each BarcodeManager report. State 1 means a code was found: the manager is closed
     * and the raw bytes go to mDecoder. For other states the text shows the error message if there
     * is one, otherwise the progress message.
     */
    private BarcodeManager.IBarcodeManager mBarcodeListener = new BarcodeManager.IBarcodeManager() {
        @Override
        public void sendMessage(BarcodeManager.BarcodeManagerResult result) {
            int color;
            // State 1 picks pending, 2 picks colorHarmony1, -1 picks accent and any other picks
            // colorHarmony2.
            if (result.getmState() == 1) {
                color = getResources().getColor(R.color.colorPending);
                // The manager is closed before decoding. The next onNewFrame initialises it again
                // if closing left it without a listener.
                BarcodeManager.getInstance().close();
                runOnUiThread(() -> txtCameraResult.setText(result.getmProgressMessage()));
                mDecoder.decode(result.getmRawBytes(), result.getmRawBytes().length);
            } else {
                if(result.getmErrorMessage() != null) {
                    runOnUiThread(() -> txtCameraResult.setText(result.getmErrorMessage()));
                } else {
                    runOnUiThread(() -> txtCameraResult.setText(result.getmProgressMessage()));
                }
                if(result.getmState() == 2) {
                    color = getResources().getColor(R.color.colorHarmony1);
                } else if(result.getmState() == -1) {
                    color = getResources().getColor(R.color.colorAccent);
                } else {
                    color = getResources().getColor(R.color.colorHarmony2);
                }
            }
            int finalColor = color;
            // Only state -1 applies the computed colour to the scan icon; every other state tints
            // it colorHarmony1. For example, state 2 with error "x" shows "x" and a colorHarmony1
            // icon.
            runOnUiThread(() -> {
                if(result.getmState() == -1) {
                    mScanIcon.setImageTintList(ColorStateList.valueOf(finalColor));
                } else {
                    mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));
                }
            });
        }
    };
}
