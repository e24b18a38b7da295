/*
 * Runs a camera screen that decodes one kind of barcode, chosen by the "BarcodeType" intent extra,
 * and can also take the same data from an NFC tag. Camera frames go from onNewFrame into the
 * BarcodeManager singleton. Its listener reports progress states; on state 1 it closes the manager
 * and passes the raw bytes to the decoder that createBarcodeDecoder built. The decoder's result
 * listener puts the result and type into an Intent, sets it as the activity result, logs the
 * success and finishes. NFC values reach the same decoder, either directly or, for QR code types,
 * after a Firebase lookup under "passport". While try-harder mode is on, focus and exposure loops
 * run on handlers.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.INfcListener;
import com.cysarel.appsecurity.barcode.BaseDecoder;
import com.cysarel.appsecurity.barcode.CharlieQrCodeDecoder;
import com.cysarel.appsecurity.barcode.DriverLicenseDecoder;
import com.cysarel.appsecurity.barcode.IBarcodeDecoder;
import com.cysarel.appsecurity.barcode.VehicleLicenseDecoder;
import com.cysarel.appsecurity.helper.BarcodeManager;
import com.cysarel.appsecurity.helper.CameraHelper;
import com.cysarel.appsecurity.helper.NfcHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.cysarel.appsecurity.model.CharlieQrCode;
import com.cysarel.appsecurity.ui.camera.Camera2BaseActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

/**
 * Covers deprecated calls used below, such as the no-argument Handler constructor and
 * Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class BarcodeCapture2Activity extends Camera2BaseActivity implements INfcListener {

    /**
     * Recorded as the source name in every scan log entry this activity writes.
     */
    private static final String TAG = BarcodeCapture2Activity.class.getSimpleName();
    private Button mBtnTryHarder;
    private ImageButton mChkFlash;
    /**
     * Persisted through saveUseFlash and read back in onCreate, so the flash choice carries over
     * to the next scan.
     */
    private boolean mIsFlashOn;
    private TextView txtCameraResult;
    private ImageView mScanIcon;
    private ImageView mNfcIcon;
    private ProgressBar pbarScan;
    private String mBarcodeType;
    /**
     * onCreate overwrites this with the "Complex" extra, which is null if the extra is absent; it
     * is used only in scan log entries.
     */
    private String mComplexId = "";
    private boolean mTryHarder = false;
    /**
     * Delay in milliseconds between refocus calls. The runnable posts itself again only while this
     * is nonzero, so setting it to 0 ends the loop after at most one more run.
     */
    private int mCameraFocusInterval = 0;
    /**
     * With no Looper argument, the Handler binds to the thread that creates the activity, so both
     * loops run there.
     */
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            refocus();
            if (mCameraFocusInterval != 0) {
                mFocusHandler.postDelayed(this, mCameraFocusInterval);
            }
        }
    };

    /**
     * Same self-rescheduling rule as the focus loop: 0 stops it after the run that is already
     * queued.
     */
    private int mExposureInterval = 0;
    private final Handler mExposureHandler = new Handler();
    private final Runnable mExposureRunnable = new Runnable() {
        @Override
        public void run() {
            changeExposure();
            if (mExposureInterval != 0) {
                mExposureHandler.postDelayed(this, mExposureInterval);
            }
        }
    };

    /**
     * Reference and listener for the pending passport lookup. They are cleared together in onPause
     * and before each new lookup.
     */
    private DatabaseReference mDatabaseRef;
    private ValueEventListener mListener;
    /**
     * Assigned once in createBarcodeDecoder; both the camera path and the NFC path decode through
     * it.
     */
    private IBarcodeDecoder mDecoder;
    /**
     * Maps each state to a colour: 1 gives colorPending and starts decoding, 2 gives
     * colorHarmony1, -1 gives colorAccent, and any other value gives colorHarmony2.
     */
    private BarcodeManager.IBarcodeManager mBarcodeListener = new BarcodeManager.IBarcodeManager() {

        @Override
        public void sendMessage(BarcodeManager.BarcodeManagerResult result) {

            int color;
            String message;
            if (result.getmState() == 1) {
                color = getResources().getColor(R.color.colorPending);
                message = result.getmProgressMessage();

                BarcodeManager.getInstance().close();
                // The decoder receives the whole raw byte array, with its full length as the size.
                mDecoder.decode(result.getmRawBytes(), result.getmRawBytes().length);

            } else {
                color = (result.getmState() == 2) ? getResources().getColor(R.color.colorHarmony1) : (result.getmState() == -1)
                        ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.colorHarmony2);

                // An error message takes precedence over the progress message when both are set.
                message = (result.getmErrorMessage() != null) ? result.getmErrorMessage() : result.getmProgressMessage();
            }

            // Runs for every state, including 1, so the progress text updates even when a decode
            // starts.
            updateScanProgress(color, result.getmState(), message);
        }
    };

    /**
     * Posts the work to the UI thread, so callers on any thread can use it. Only state -1 tints
     * the scan icon with the given colour; every other state resets it to colorHarmony1. The
     * progress bar gets the given colour in every case.
     */
    private void updateScanProgress(final int color, final int state, final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                txtCameraResult.setText(msg);
                pbarScan.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                pbarScan.getProgressDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                if (state == -1) {
                    mScanIcon.setImageTintList(ColorStateList.valueOf(color));
                } else {
                    mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            setTheme(R.style.AppTheme_Light_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_barcode_capture2);
        mCameraFocusInterval = SharedPreferenceHelper.getCameraFocusInterval(this);
        mExposureInterval = SharedPreferenceHelper.getCameraExposureInterval(this);

        mIsInScanMode = true;

        // The "BarcodeType" extra must be present: a switch on a null String throws
        // NullPointerException in createBarcodeDecoder.
        mComplexId = getIntent().getStringExtra("Complex");
        mBarcodeType = getIntent().getStringExtra("BarcodeType");

        // Runs before setupNfc, so mDecoder exists before the NFC path can use it.
        createBarcodeDecoder();

        mTextureView = findViewById(R.id.Barcode2_cameraView);
        txtCameraResult = findViewById(R.id.Barcode2_cameraPreviewResult);
        TextView textView = findViewById(R.id.Barcode2_scanText);
        // For an unlisted type the label keeps its layout text; the decoder still falls back to
        // the vehicle decoder.
        switch (mBarcodeType) {
            case "charlieQrCode":
                textView.setText(R.string.scanQRCode);
                break;
            case "charlieQrCodeQuick":
                textView.setText(R.string.scanQuickQRCode);
                break;
            case "driver":
                textView.setText(R.string.scanVisitor);
                break;
            case "vehicle":
                textView.setText(R.string.scanVehicle);
                break;
        }

        mChkFlash = findViewById(R.id.Barcode2_use_flash);
        // Each tap flips the state, updates the icon and flash mode, saves the choice, and then
        // restarts the camera.
        mChkFlash.setOnClickListener(v -> {
            mIsFlashOn = !mIsFlashOn;
            setFlash();
            SharedPreferenceHelper.saveUseFlash(this, mIsFlashOn);
            restartCamera();
        });
        // Restores the saved choice so that the icon and mFlashMode agree with it from the start.
        mIsFlashOn = SharedPreferenceHelper.getUseFlash(this);
        setFlash();

        ImageButton btnSwitchCamera = findViewById(R.id.Barcode2_use_selfie);
        btnSwitchCamera.setOnClickListener(view -> {
            switchCamera();
        });

        SharedPreferenceHelper.writeToScanLog(this, mComplexId, TAG, "BARCODE_START_SCAN", mBarcodeType);

        mBtnTryHarder = findViewById(R.id.Barcode2_tryHarder);
        mBtnTryHarder.setOnClickListener(view -> {
            tryHarder();
        });

        pbarScan = findViewById(R.id.Barcode2_progScan);
        mScanIcon = findViewById(R.id.Barcode2_scanIcon);

        mNfcIcon = findViewById(R.id.Barcode2_nfcIcon);
        // Registers this activity as the NFC listener before setupNfc runs, so state changes reach
        // onNfcStateChange.
        mNfcListener = this;

        setupNfc();

        mTxtPreviewSize = findViewById(R.id.barcode2_preview_size);
        mTxtImageSize = findViewById(R.id.barcode2_image_size);
    }

    /**
     * Changes only the icon and mFlashMode; the camera itself is not touched here.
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

    /**
     * Zeroing both intervals stops the try-harder loops, because any queued run will not
     * reschedule itself. Removing the listener drops a passport lookup that is still pending, so a
     * late reply is not decoded. mTryHarder is left as it is, so if it was on, the next press
     * after resuming turns the mode off.
     */
    @Override
    public void onPause() {
        BarcodeManager.getInstance().close();
        mCameraFocusInterval = 0;
        mExposureInterval = 0;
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
    protected void onNewFrame(byte[] data, int width, int height, int rotation) {

        try {
            if (data != null) {

                // The first non-null frame only initializes the manager with this frame's size and
                // rotation and is not decoded; later frames are decoded.
                if (BarcodeManager.getInstance().barcodeManagerListener == null) {
                    BarcodeManager.getInstance().init(mBarcodeListener, width, height, rotation);
                } else {
                    BarcodeManager.getInstance().tryDecode(data);
                }

            } else {
                // A null frame shows the scanningNullSize message in the error state (-1) instead
                // of being decoded.
                updateScanProgress(getResources().getColor(R.color.colorAccent), -1, getString(R.string.scanningNullSize));
            }
        } catch (Exception e) {
            // Any exception from init or tryDecode is shown as an error (state -1) with its
            // message rather than ending the activity.
            updateScanProgress(getResources().getColor(R.color.colorAccent), -1, e.getLocalizedMessage());
        }
    }

    /**
     * Any type other than "charlieQrCode", "charlieQrCodeQuick" or "driver" gets the vehicle
     * license decoder.
     */
    private void createBarcodeDecoder() {
        switch (mBarcodeType) {
            case "charlieQrCodeQuick":
            // Both QR types share one decoder. Unlike the driver and vehicle branches, this
            // listener does not call saveLastGoodScanSetting.
            case "charlieQrCode":
                mDecoder = new CharlieQrCodeDecoder();
                // The cast fixes the result type the lambda receives for this decoder.
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode>) code -> {
                    Intent i = new Intent();
                    i.putExtra("BarcodeResult", code);
                    i.putExtra("BarcodeType", mBarcodeType);
                    // All three branches use RESULT_CANCELED, so the caller has to read the
                    // "BarcodeResult" and "BarcodeType" extras to get the scan.
                    setResult(RESULT_CANCELED, i);
                    SharedPreferenceHelper.writeToScanLog(getApplicationContext(), mComplexId, TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                    finish();
                });
                break;
            case "driver":
                mDecoder = new DriverLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultDriverLicense>) code -> {
                    saveLastGoodScanSetting();
                    Intent i = new Intent();
                    i.putExtra("BarcodeResult", code);
                    i.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, i);
                    SharedPreferenceHelper.writeToScanLog(getApplicationContext(), mComplexId, TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                    finish();
                });
                break;
            default:
                mDecoder = new VehicleLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultVehicleLicense>) code -> {
                    saveLastGoodScanSetting();
                    Intent i = new Intent();
                    i.putExtra("BarcodeResult", code);
                    i.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, i);
                    SharedPreferenceHelper.writeToScanLog(getApplicationContext(), mComplexId, TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                    finish();
                });
        }
    }

    /**
     * Each press toggles the mode. Turning it on reads both intervals from the settings again and
     * starts the focus and exposure loops whose interval is positive. Turning it off zeroes both
     * intervals, which stops both loops.
     */
    private void tryHarder() {

        mTryHarder = !mTryHarder;
        if (mTryHarder) {
            mCameraFocusInterval = SharedPreferenceHelper.getCameraFocusInterval(this);
            mExposureInterval = SharedPreferenceHelper.getCameraExposureInterval(this);
            // A run still queued from before is dropped, so that only one loop of each runs.
            mFocusHandler.removeCallbacks(mFocusRunnable);
            mExposureHandler.removeCallbacks(mExposureRunnable);
            if (mCameraFocusInterval > 0) {
                mFocusHandler.postDelayed(mFocusRunnable, mCameraFocusInterval);
            }
            if (mExposureInterval > 0) {
                mExposureHandler.postDelayed(mExposureRunnable, mExposureInterval);
            }
        } else {
            // Clears the exposure value that onExposureChange shows on this button.
            mBtnTryHarder.setText("");
            mCameraFocusInterval = 0;
            mExposureInterval = 0;
            restartCamera();
        }
    }

    /**
     * Shows the current exposure value as the try-harder button text, posted to the UI thread.
     */
    @Override
    protected void onExposureChange(int exposure) {
        runOnUiThread(() -> {
            mBtnTryHarder.setText(String.valueOf(exposure));
        });
    }

    @Override
    public void onNfcStateChange(NfcHelper.NfcState state) {
        // colorPrimaryDark is the starting value, so any state the switch does not list keeps that
        // tint.
        int color = getResources().getColor(R.color.colorPrimaryDark);
        switch (state) {
            case on:
                color = getResources().getColor(R.color.colorApprove);
                break;
            case off:
                color = getResources().getColor(R.color.colorPrimaryDark);
                break;
            case not_enabled:
                color = getResources().getColor(R.color.colorReject);
                break;
            case enabled:
                color = getResources().getColor(R.color.colorPending);
                break;
            default:
                break;
        }
        mNfcIcon.setImageTintList(ColorStateList.valueOf(color));
    }

    @Override
    protected void onNfcTag(String value) {
        processNfcValue(value);
    }

    private void processNfcValue(String value) {
        // for QR code types the tag value is a passport id
        switch (mBarcodeType) {
            case "charlieQrCode":
            case "charlieQrCodeQuick":
                decodePassport(value);
                break;
            // Driver, vehicle and any other types decode the tag string directly.
            default:
                mDecoder.decode(value);
        }
    }

    /**
     * Any earlier lookup is detached first, so only the result for the latest tag gets decoded.
     */
    private void decodePassport(final String value) {
        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }

        // The tag value is used directly as a child key under "passport".
        mDatabaseRef = FirebaseDatabase.getInstance().getReference().child("passport").child(value);
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If a record exists it is built from the snapshot; otherwise only the tag value
                // is used. Both cases are serialized to JSON with Gson, so the decoder always
                // receives the same form.
                CharlieQrCode code = (dataSnapshot.exists()) ? new CharlieQrCode(dataSnapshot) : new CharlieQrCode(value);
                String json = new Gson().toJson(code);
                mDecoder.decode(json);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read is shown in the error state (-1) with the database message;
                // nothing is decoded.
                updateScanProgress(getResources().getColor(R.color.colorAccent), -1, databaseError.getMessage());
            }
        };
        // A single-value listener fires once with the current data and is then removed by the
        // database client.
        mDatabaseRef.addListenerForSingleValueEvent(mListener);
    }
}
