/*
 * Scans barcodes from camera frames or reads NFC tags, decodes them with a decoder picked by the
 * "BarcodeType" extra, and hands the decoded result back to the calling activity. onCreate reads
 * the extras, builds the decoder and wires up the views. Each frame from the camera base class
 * goes through onNewFrame into the BarcodeManager singleton, whose callback mBarcodeListener
 * updates the progress views and passes found raw bytes to mDecoder. NFC text reaches mDecoder
 * either directly or, for the Charlie QR types, after a single Firebase read under "passport"
 * whose result is turned into JSON with Gson. The decoder's result listener sets the activity
 * result and finishes, and an optional try-harder mode keeps refocus and exposure loops running on
 * two handlers.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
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
import com.cysarel.appsecurity.ui.camera.Camera1BaseActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

/**
 * mIsInScanMode, mPreviewFrame, mFlashMode, mNfcListener, mPreviewSize and mImageSize are assigned
 * here but inherited, not declared in this class.
 */
public final class BarcodeCapture1Activity extends Camera1BaseActivity implements INfcListener {

    private static final String TAG = BarcodeCapture1Activity.class.getSimpleName();

    /**
     * Replaced in onCreate by the "Complex" extra, which is null when that extra is absent, and
     * passed to every scan log write.
     */
    private String mComplexId = "";
    /**
     * The one switch key for the prompt text, the decoder, the NFC path and the "BarcodeType"
     * value returned with the result.
     */
    private String mBarcodeType;
    /**
     * True while the try-harder loops are meant to run, and flipped by each press of
     * mBtnTryHarder.
     */
    private boolean mTryHarder = false;

    /**
     * Delay in milliseconds between refocus runs, where zero ends the loop at its next run.
     */
    private int mCameraFocusInterval = 0;
    private final Handler mFocusHandler = new Handler();
    /**
     * Reposts itself after each refocus, so an interval of 1500 refocuses every 1.5 s until the
     * interval is set to zero, after which one queued run still refocuses once and stops.
     */
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            refocus();
            if (mCameraFocusInterval != 0) {
                mFocusHandler.postDelayed(this, mCameraFocusInterval);
            }
        }
    };

    private int mExposureInterval = 0;
    private final Handler mExposureHandler = new Handler();
    /**
     * Works like mFocusRunnable with mExposureInterval, and each exposure change arrives back
     * through onExposureChange.
     */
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
     * Mirrors the saved flash preference, and setFlash turns it into the inherited mFlashMode.
     */
    private boolean mIsFlashOn;
    /**
     * Built once in onCreate, and takes raw bytes from the camera path and strings from the NFC
     * path.
     */
    private IBarcodeDecoder mDecoder;

    /**
     * The pending Firebase lookup and its listener, kept so that a pause or a newer tag can detach
     * it before it answers.
     */
    private DatabaseReference mDatabaseRef;
    private ValueEventListener mListener;

    private ImageButton mChkFlash;
    private Button mBtnTryHarder;
    private ProgressBar pbarScan;
    private ImageView mScanIcon, mNfcIcon;
    private TextView txtCameraResult;

    @Override
    protected void onExposureChange(int exposure) {
        // The current exposure value is shown as the try-harder button's label, and it is set on
        // the UI thread because the button is a view.
        runOnUiThread(() -> mBtnTryHarder.setText(String.valueOf(exposure)));
    }

    @Override
    protected void onNewFrame(byte[] data, int width, int height, int rotation) {
        // Errors from init or tryDecode are caught and shown as a state -1 message, so one bad
        // frame doesn't end the frame callback.
        try {
            if (data != null) {
                // The manager is set up lazily on the first non-null frame, because width, height
                // and rotation are only known then. It stays set up until its listener is cleared
                // again.
                if (BarcodeManager.getInstance().barcodeManagerListener == null) {
                    BarcodeManager.getInstance().init(mBarcodeListener, width, height, rotation);
                }
                BarcodeManager.getInstance().tryDecode(data);
            } else {
                updateScanProgress(getResources().getColor(R.color.colorAccent), -1, getString(R.string.scanningNullSize));
            }
        } catch (Exception e) {
            updateScanProgress(getResources().getColor(R.color.colorAccent), -1, e.getLocalizedMessage());
        }
    }

    /**
     * Tints both progress bar drawables with color, and tints the scan icon with the same color
     * only when state is -1, otherwise with colorHarmony1, all on the UI thread because callers
     * come from frame and listener callbacks.
     */
    private void updateScanProgress(final int color, final int state, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtCameraResult.setText(message);

                pbarScan.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                pbarScan.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

                if (state == -1) {
                    mScanIcon.setImageTintList(ColorStateList.valueOf(color));
                } else {
                    mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // it up.
        if (SharedPreferenceHelper.getUseLightTheme(this))
            setTheme(R.style.AppTheme_Light_NoActionBar);
        else
            setTheme(R.style.AppTheme_Dark_NoActionBar);

        super.onCreate(savedInstanceState);

        // The window flags are set before setContentView so they apply to the first layout.
        BarcodeCapture1Activity.this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BarcodeCapture1Activity.this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_barcode_capture1);

        mIsInScanMode = true;
        mComplexId = getIntent().getStringExtra("Complex");
        mBarcodeType = getIntent().getStringExtra("BarcodeType");

        // Needs mBarcodeType, so it runs after the extras are read and before setupNfc, which
        // means mDecoder exists before processNfcValue can use it.
        createBarcodeDecoder();

        mPreviewFrame = findViewById(R.id.BarcodeCamera1_preview);

        // The intervals are only stored here, and the loops start only when tryHarder is switched
        // on.
        mCameraFocusInterval = SharedPreferenceHelper.getCameraFocusInterval(this);
        mExposureInterval = SharedPreferenceHelper.getCameraExposureInterval(this);

        txtCameraResult = findViewById(R.id.Barcode1_cameraPreviewResult);

        TextView txtScanText = findViewById(R.id.Barcode1_scanText);
        // Any other type keeps the layout's default prompt text.
        switch (mBarcodeType) {
            case "charlieQrCode":
                txtScanText.setText(R.string.scanQRCode);
                break;
            case "charlieQrCodeQuick":
                txtScanText.setText(R.string.scanQuickQRCode);
                break;
            case "driver":
                txtScanText.setText(R.string.scanVisitor);
                break;
            case "vehicle":
                txtScanText.setText(R.string.scanVehicle);
                break;
            default:
                break;
        }

        mChkFlash = findViewById(R.id.Barcode1_use_flash);
        // setFlash changes only the icon and mFlashMode, so the camera is restarted once the new
        // choice is saved.
        mChkFlash.setOnClickListener(v -> {
            mIsFlashOn = !mIsFlashOn;
            setFlash();
            SharedPreferenceHelper.saveUseFlash(BarcodeCapture1Activity.this, mIsFlashOn);
            restartCamera();
        });

        mIsFlashOn = SharedPreferenceHelper.getUseFlash(this);
        setFlash();

        ImageButton chkSelfie = findViewById(R.id.Barcode1_use_selfie);
        chkSelfie.setOnClickListener(v -> {
            switchCamera();
        });

        // Logs the start with the requested type, and BARCODE_DECODE_SUCCESS pairs with it in the
        // decoder listeners.
        SharedPreferenceHelper.writeToScanLog(this, mComplexId, TAG, "BARCODE_START_SCAN", mBarcodeType);

        mBtnTryHarder = findViewById(R.id.Barcode1_tryHarder);
        mBtnTryHarder.setOnClickListener(v -> tryHarder());

        pbarScan = findViewById(R.id.Barcode1_progScan);
        mScanIcon = findViewById(R.id.Barcode1_scanIcon);
        mNfcIcon = findViewById(R.id.Barcode1_nfcIcon);

        // Assigned before setupNfc so that NFC callbacks from then on reach onNfcStateChange and
        // onNfcTag.
        mNfcListener = this;
        setupNfc();

        mPreviewSize = findViewById(R.id.barcode1_preview_size);
        mImageSize = findViewById(R.id.barcode1_image_size);
    }

    /**
     * Doesn't touch the camera itself, since callers restart it when the mode has to take effect.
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
        // Closing the manager here should let the next onNewFrame set it up again, since init runs
        // whenever barcodeManagerListener is null.
        BarcodeManager.getInstance().close();

        // Zeroing stops each loop at its next run, but queued runs are not removed and mTryHarder
        // keeps its value.
        mCameraFocusInterval = 0;
        mExposureInterval = 0;

        // Detaching the lookup here stops a late Firebase answer from decoding after the pause.
        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }

        super.onPause();
    }

    private void tryHarder() {
        mTryHarder = !mTryHarder;

        if (mTryHarder) {
            // Switching off (or a pause) zeroed the intervals, so they are read again, and a run
            // still queued from before is dropped so that only one loop of each runs.
            mCameraFocusInterval = SharedPreferenceHelper.getCameraFocusInterval(this);
            mExposureInterval = SharedPreferenceHelper.getCameraExposureInterval(this);
            mFocusHandler.removeCallbacks(mFocusRunnable);
            mExposureHandler.removeCallbacks(mExposureRunnable);
            // An interval of zero or less from preferences leaves that loop off, so for example
            // focus 2000 with exposure 0 posts only the focus loop, with its first refocus after 2
            // s.
            if (mCameraFocusInterval > 0) {
                mFocusHandler.postDelayed(mFocusRunnable, mCameraFocusInterval);
            }
            if (mExposureInterval > 0) {
                mExposureHandler.postDelayed(mExposureRunnable, mExposureInterval);
            }
        } else {
            // Setting the intervals to zero here stops the loops; switching on reads them again.
            mCameraFocusInterval = 0;
            mExposureInterval = 0;
            restartCamera();
        }
    }

    /**
     * Both Charlie QR types share one decoder, and each listener receives the result model of its
     * decoder.
     */
    private void createBarcodeDecoder() {
        // If no extra was passed, mBarcodeType is null and the switch throws a
        // NullPointerException. Any unknown type falls to the vehicle decoder.
        switch (mBarcodeType) {
            case "charlieQrCodeQuick":
            case "charlieQrCode":
                mDecoder = new CharlieQrCodeDecoder();
                // On a decoded result it puts the result and type into an intent set as the
                // activity result with RESULT_CANCELED, logs success and finishes, and putExtra
                // needs the result model to be Serializable or Parcelable.
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode>) result -> {
                    Intent i = new Intent();
                    i.putExtra("BarcodeResult", result);
                    i.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, i);
                    SharedPreferenceHelper.writeToScanLog(getApplicationContext(), mComplexId, TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                    finish();
                });
                break;
            case "driver":
                mDecoder = new DriverLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultDriverLicense>) result -> {
                    Intent i = new Intent();
                    i.putExtra("BarcodeResult", result);
                    i.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, i);
                    SharedPreferenceHelper.writeToScanLog(getApplicationContext(), mComplexId, TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                    finish();
                });
                break;
            default:
                mDecoder = new VehicleLicenseDecoder();
                // Covers "vehicle" and any other non-null type.
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultVehicleLicense>) result -> {
                    Intent i = new Intent();
                    i.putExtra("BarcodeResult", result);
                    i.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, i);
                    SharedPreferenceHelper.writeToScanLog(getApplicationContext(), mComplexId, TAG, "BARCODE_DECODE_SUCCESS", mBarcodeType);
                    finish();
                });
                break;
        }
    }

    @Override
    public void onNfcStateChange(NfcHelper.NfcState state) {
        // Starts as colorPrimaryDark, so a state not named in the switch keeps that tint.
        int color = getResources().getColor(R.color.colorPrimaryDark);
        switch (state) {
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
    protected void onNfcTag(String text) {
        processNfcValue(text);
    }

    private void processNfcValue(String value) {
        // Charlie QR types look the tag text up in Firebase first, while "driver" and any other
        // type decode the text directly.
        switch (mBarcodeType) {
            case "charlieQrCodeQuick":
            case "charlieQrCode":
                decodePassport(value);
                break;
            case "driver":
            default:
                mDecoder.decode(value);
                break;
        }
    }

    /**
     * Any earlier lookup is detached first, so only the newest tag's answer reaches the decoder.
     */
    private void decodePassport(String value) {
        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }

        // The tag text becomes a child key, and Firebase's child throws for characters it forbids
        // in paths, such as '.' or '#'.
        mDatabaseRef = FirebaseDatabase.getInstance().getReference().child("passport").child(value);

        // Used with a single-value read, so onDataChange fires once for this lookup.
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String jsonString;

                CharlieQrCode data = null;

                // An existing node builds the CharlieQrCode from the snapshot, a missing one
                // builds it from the raw tag text, and both go to decode as Gson JSON.
                if (dataSnapshot.exists()) {
                    data = new CharlieQrCode(dataSnapshot);
                } else {
                    data = new CharlieQrCode(value);
                }
                jsonString = new Gson().toJson(data);

                mDecoder.decode(jsonString);
            }

            // If the read fails, the scan keeps running and the error is shown.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                updateScanProgress(getResources().getColor(R.color.colorAccent), -1, databaseError.getMessage());
            }
        };

        mDatabaseRef.addListenerForSingleValueEvent(mListener);
    }

    /**
     * Passed to BarcodeManager.init on the first non-null frame, and it receives each scan state
     * from the manager.
     */
    private BarcodeManager.IBarcodeManager mBarcodeListener = new BarcodeManager.IBarcodeManager() {
        @Override
        public void sendMessage(BarcodeManager.BarcodeManagerResult barcodeManagerResult) {
            // Placeholder only, because every branch below assigns a real color.
            int color = -1;
            String message = null;

            // State 1: a barcode was found, hand the raw bytes to the decoder
            if (barcodeManagerResult.getmState() == 1) {
                color = getResources().getColor(R.color.colorPending);
                message = barcodeManagerResult.getmProgressMessage();

                // The manager is closed before the bytes are decoded, so no further frames are
                // tried while the decoder handles this one.
                BarcodeManager.getInstance().close();
                mDecoder.decode(barcodeManagerResult.getmRawBytes(), barcodeManagerResult.getmRawBytes().length);
            } else {
                // For example, state 2 gives colorHarmony1, -1 gives colorAccent, and 0 or 3 give
                // colorHarmony2, with the error message taking precedence over the progress
                // message whenever it is non-null.
                if (barcodeManagerResult.getmState() == 2) {
                    color = getResources().getColor(R.color.colorHarmony1);
                } else if (barcodeManagerResult.getmState() == -1) {
                    color = getResources().getColor(R.color.colorAccent);
                } else {
                    color = getResources().getColor(R.color.colorHarmony2);
                }

                if (barcodeManagerResult.getmErrorMessage() != null) {
                    message = barcodeManagerResult.getmErrorMessage();
                } else {
                    message = barcodeManagerResult.getmProgressMessage();
                }
            }

            // The state passed on is not -1 unless an error occurred, so on state 1 the bar shows
            // colorPending while the scan icon goes back to colorHarmony1.
            updateScanProgress(color, barcodeManagerResult.getmState(), message);
        }
    };
}
