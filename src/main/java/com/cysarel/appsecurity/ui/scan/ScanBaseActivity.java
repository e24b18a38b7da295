/*
 * Runs the scan screen that subclasses specialise. onCreate applies the theme preference, reads
 * the BarcodeType, IsQuickScan and House extras, binds views, builds the decoder for the type and
 * then calls the initScanner and initRfid hooks. Driver, vehicle and normal Charlie QR results go
 * back to the caller as intent extras with RESULT_CANCELED, and the activity finishes. Quick-scan
 * Charlie QR results instead fetch a pre-approval through VisitHelper and show it in an inline
 * panel, whose Accept button processes it for the house. NFC tags feed the same decoder, and
 * Charlie QR types are first looked up in Firebase.
 */
package com.cysarel.appsecurity.ui.scan;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.INfcListener;
import com.cysarel.appsecurity.Interfaces.IVisitHelperListener;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.barcode.BaseDecoder;
import com.cysarel.appsecurity.barcode.CharlieQrCodeDecoder;
import com.cysarel.appsecurity.barcode.DriverLicenseDecoder;
import com.cysarel.appsecurity.barcode.IBarcodeDecoder;
import com.cysarel.appsecurity.barcode.VehicleLicenseDecoder;
import com.cysarel.appsecurity.helper.NfcHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.helper.VisitHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.cysarel.appsecurity.model.CharlieQrCode;
import com.cysarel.appsecurity.model.House;
import com.cysarel.appsecurity.model.PreApproval;
import com.cysarel.appsecurity.model.VisitExitBase;
import com.cysarel.appsecurity.model.VisitMatchResult;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class ScanBaseActivity extends BaseActivity implements INfcListener {
    private TextView txtLog;
    private TextView txtNfcLog;
    private TextView txtRfidLog;
    protected EditText txtTextResult;
    private TextView txtMode;
    /**
     * Created in setupBarcodeListener from mBarcodeType before initScanner runs. Barcode text, hex
     * bytes and NFC values all go through it, and its result listener decides what happens next.
     */
    protected IBarcodeDecoder mDecoder;

    private TextView txtVisitor;
    private TextView txtVehicleRegistration;
    private TextView txtVehicleMake;
    private TextView txtVehicleColor;
    private TextView txtError;
    private ImageView imgVisitor;
    private Button mButtonAccept;
    /**
     * Protected so subclasses can tint the icons for their own scanners, as the text scanner does
     * for mScanIcon.
     */
    protected ImageView mScanIcon, mNfcIcon, mRfIdIcon;
    private LinearLayout mScanResult;

    /**
     * Set from the IsQuickScan extra, default false, and read only for the two Charlie QR types.
     * "charlieQrCodeQuick" without the flag still gets the normal listener, which returns the
     * result.
     */
    private boolean mIsQuickScanMode;
    /**
     * The intent must carry this extra, because both switches on it throw NullPointerException on
     * a null String.
     */
    protected String mBarcodeType;
    /**
     * Passed with the shown pre-approval to processPreapproval when Accept is pressed.
     */
    private House mHouse;

    /**
     * Holds the Firebase node of the last NFC passport lookup and its one-shot listener.
     * decodePassport detaches both before starting another lookup.
     */
    private DatabaseReference mDatabaseRef;
    private ValueEventListener mListener;
    /**
     * Null until onSecurityServiceConnected, since it needs the security service interface. The
     * quick-scan lookup and the Accept button both use it.
     */
    private VisitHelper mVisitHelper;
    /**
     * The record on show in the quick-scan panel. It is set when a lookup succeeds, cleared by
     * Cancel, and left in place after Accept.
     */
    private PreApproval mPreapproval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        if(SharedPreferenceHelper.getUseLightTheme(this))
            setTheme(R.style.AppTheme_Light);
        else
            setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laser_scan);
        mBarcodeType = getIntent().getStringExtra("BarcodeType");
        mIsQuickScanMode = getIntent().getBooleanExtra("IsQuickScan", false);
        mHouse = getIntent().getParcelableExtra("House");

        txtMode = findViewById(R.id.LaserScan_Mode);
        txtLog = findViewById(R.id.LaserScan_Log);
        txtTextResult = findViewById(R.id.LaserScan_Result);
        txtNfcLog = findViewById(R.id.NfcScan_Log);
        txtRfidLog = findViewById(R.id.RfidScan_Log);

        txtVehicleRegistration = findViewById(R.id.txtBarcodeQuick_VehicleRegistration);
        txtVehicleMake = findViewById(R.id.txtBarcodeQuick_VehicleMake);
        txtVehicleColor = findViewById(R.id.txtBarcodeQuick_VehicleColor);
        txtVisitor = findViewById(R.id.txtBarcodeQuick_Visitor);
        imgVisitor = findViewById(R.id.txtBarcodeQuick_Image);
        txtError = findViewById(R.id.txtBarcodeQuick_Error);
        mScanResult = findViewById(R.id.llBarcodeQuick_Result);
        // The panel stays hidden until a quick-scan lookup returns a pre-approval or an error.
        mScanResult.setVisibility(View.GONE);
        mButtonAccept = findViewById(R.id.btnBarcodeQuick_Ok);
        // Accept can only be pressed once the shown record has passed isValid, because each lookup
        // disables it first.
        mButtonAccept.setOnClickListener(view -> {
            mVisitHelper.processPreapproval(mPreapproval, mHouse);
            mScanResult.setVisibility(View.GONE);
        });
        Button btnClose = findViewById(R.id.btnBarcodeQuick_Cancel);
        btnClose.setOnClickListener(view -> {
            mPreapproval = null;
            mScanResult.setVisibility(View.GONE);
        });

        mScanIcon = findViewById(R.id.imgBarcodeQuick_scanIcon);
        mNfcIcon = findViewById(R.id.imgBarcodeQuick_nfcIcon);
        mRfIdIcon = findViewById(R.id.imgBarcodeQuick_rfidIcon);

        // Registers this activity for the NFC callbacks before setupNfc. The decoder is built
        // before initScanner so that subclass hooks find mDecoder already set.
        mNfcListener = this;
        setupNfc();
        setupBarcodeListener();
        initScanner();
        initRfid();
    }

    @Override
    protected void onSecurityServiceConnected() {
        // Only onError does anything here: it shows the message as a long toast. The processing,
        // completion and exit-match callbacks are ignored.
        super.onSecurityServiceConnected();
        mVisitHelper = new VisitHelper(new IVisitHelperListener() {
            @Override
            public void onVisitProcessing(VisitExitBase visit, Boolean success) {

            }

            @Override
            public void onVisitCompleted(VisitExitBase visit, Boolean success) {

            }

            @Override
            public void onMatchFoundForExit(ArrayList<VisitMatchResult> results) {

            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }, getSecurityServiceInterface());
    }

    private void setupBarcodeListener() {
        // Picks the decoder by type. "driver" gets the driver licence decoder, both Charlie QR
        // types get the QR decoder, and any other value, unknown ones included, gets the vehicle
        // licence decoder. The non-quick listeners all return the result and type as extras with
        // RESULT_CANCELED and close the screen.
        switch(mBarcodeType) {
            case "driver":
                mDecoder = new DriverLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultDriverLicense>) barcodeResults -> {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("BarcodeResult", barcodeResults);
                    resultIntent.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                });
                break;
            case "charlieQrCode":
            case "charlieQrCodeQuick":
                mDecoder = new CharlieQrCodeDecoder();
                if (mIsQuickScanMode) {
                    mDecoder.setBarcodeResultListener(getQuickScanResultListener());
                } else {
                    mDecoder.setBarcodeResultListener(getNormalScanResultListener());
                }
                break;
            default:
                mDecoder = new VehicleLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultVehicleLicense>) barcodeResults -> {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("BarcodeResult", barcodeResults);
                    resultIntent.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                });
                break;
        }
    }

    /**
     * Returns the decoded Charlie QR result to the caller the same way as the driver and vehicle
     * listeners, then finishes.
     */
    private BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode> getNormalScanResultListener() {
        return new BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode>() {

            @Override
            public void onHasBarcodeResult(BarcodeResultCharlieQrCode barcodeResults) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("BarcodeResult", barcodeResults);
                resultIntent.putExtra("BarcodeType", mBarcodeType);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        };
    }

    /**
     * Looks up the pre-approval named by the QR code and fills the panel with it. A missing
     * result, missing QR code or empty id ends instead with a boop and a toast, and the panel
     * stays as it was.
     */
    private BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode> getQuickScanResultListener() {
        return new BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode>() {

            @Override
            public void onHasBarcodeResult(BarcodeResultCharlieQrCode barcodeResults) {
                try {
                    String preapprovalId;
                    // Validate the value
                    if (barcodeResults != null) {
                        if (barcodeResults.getQrCode() != null) {
                            // The id is derived from the logged-in complex id and a null second
                            // argument. A null or empty id is reported as not found or invalid for
                            // the site.
                            preapprovalId = barcodeResults.getQrCode().getPreapprovalId(getSecurityServiceInterface().getLoggedIntoComplexId(), null);
                            if (preapprovalId != null && !preapprovalId.equals("")) {
                                mVisitHelper.getPreapprovalById(preapprovalId, (record, error) -> {
                                    // The panel is updated through runOnUiThread, because the
                                    // lookup callback may not arrive on the UI thread.
                                    ScanBaseActivity.this.runOnUiThread(() -> {
                                        SharedPreferenceHelper.makeABeep();
                                        // Accept starts disabled on every lookup and is re-enabled
                                        // only when the record passes isValid, so errors and
                                        // invalid records cannot be accepted.
                                        mButtonAccept.setEnabled(false);
                                        mScanResult.setVisibility(View.VISIBLE);
                                        if (error == null) {
                                            mPreapproval = (PreApproval) record;
                                            // With no vehicle, the vehicle fields are cleared of
                                            // whatever the previous scan displayed.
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
                                            // With no visitor, the visitor row is hidden through
                                            // displayText's empty-value rule.
                                            if (mPreapproval.getVisitor() != null) {
                                                displayText(txtVisitor, mPreapproval.getVisitor().getDescription());
                                            } else {
                                                displayText(txtVisitor, "");
                                            }
                                            // When there is no image URL, the previous image (and
                                            // its load, if still running) is cleared.
                                            if (mPreapproval.getImageUrl() != null && !mPreapproval.getImageUrl().equals("")) {
                                                Glide.with(ScanBaseActivity.this).load(mPreapproval.getImageUrl()).placeholder(R.drawable.app_icon).into(imgVisitor);
                                            } else {
                                                Glide.clear(imgVisitor);
                                                imgVisitor.setImageBitmap(null);
                                            }
                                            // Validity is checked against the logged-in complex. A
                                            // failing record stays on show with the invalid
                                            // message and a boop.
                                            if (mPreapproval.isValid(getSecurityServiceInterface().getLoggedIntoComplexId())) {
                                                mButtonAccept.setEnabled(true);
                                                txtError.setText("");
                                            } else {
                                                SharedPreferenceHelper.makeABoop();
                                                txtError.setText(getResources().getText(R.string.invalidPreapproval));
                                            }
                                        } else {
                                            // A lookup error leaves mPreapproval and the fields
                                            // from the previous scan unchanged; only the error
                                            // line and the sound report it.
                                            SharedPreferenceHelper.makeABoop();
                                            txtError.setText(String.format("Pre-approval Error: %s", error));
                                        }
                                    });
                                });
                            } else {
                                SharedPreferenceHelper.makeABoop();
                                Toast.makeText(ScanBaseActivity.this, String.format("Pre-approval Error: %s", "Not found or invalid for site"), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            SharedPreferenceHelper.makeABoop();
                            Toast.makeText(ScanBaseActivity.this, String.format("Pre-approval Error: %s", "Not found (3)"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SharedPreferenceHelper.makeABoop();
                        Toast.makeText(ScanBaseActivity.this, String.format("Pre-approval Error: %s", "Not found (3)"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    SharedPreferenceHelper.makeABoop();
                    ex.printStackTrace();
                    Toast.makeText(ScanBaseActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Empty values hide the row, so missing vehicle or visitor details collapse instead of showing
     * blank lines. The value must not be null.
     */
    private void displayText(TextView textView, String value) {
        if (value.isEmpty()) {
            textView.setText("");
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These are hooks for subclasses and are empty here. onCreate calls them last, after the
     * decoder exists.
     */
    protected void initScanner() {}

    protected void initRfid() {}

    /**
     * Each status setter posts to the UI thread, so it can be called from decoder, NFC or Firebase
     * callbacks. Each one prefixes its text with a label, for example "Scan state: " followed by
     * the message.
     */
    protected void updateScanMode(final String scanMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtMode.setText(String.format("Scan mode: %s", scanMode));
            }
        });
    }

    protected void updateScanStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtLog.setText(String.format("Scan state: %s", status));
            }
        });
    }

    protected void updateNfcStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtNfcLog.setText(String.format("NFC state: %s", status));
            }
        });
    }

    protected void updateRfidStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtRfidLog.setText(String.format("Rfid state: %s", status));
            }
        });
    }

    @Override
    protected void onNfcTag(String value) {
        processNfcValue(value);
    }

    /**
     * Charlie QR types resolve the tag through Firebase first. Every other type hands the tag
     * value straight to the decoder, so "driver" and the default case behave the same.
     */
    private void processNfcValue(String value) {
        switch (mBarcodeType) {
            case "driver":
                mDecoder.decode(value);
                break;

            case "charlieQrCode":
            case "charlieQrCodeQuick":
                decodePassport(value);
                break;

            default:
                mDecoder.decode(value);
                break;
        }
    }

    private void decodePassport(final String value) {
        // Detaching the previous listener stops an older lookup that has not yet answered from
        // decoding after the new one starts.
        if (mDatabaseRef != null) {
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }

        // Get the data from firebase
        mDatabaseRef = FirebaseDatabase.getInstance().getReference().child("passport").child(value);
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                CharlieQrCode qrCode;
                // An existing node is turned into a CharlieQrCode from its fields; otherwise the
                // raw tag value is used. For a tag "X" this reads passport/X once. Either way the
                // object is sent to the decoder as Gson JSON, so it reaches the same result
                // listener as a scanned QR code.
                if (snapshot.exists()) {
                    qrCode = new CharlieQrCode(snapshot);
                } else {
                    qrCode = new CharlieQrCode(value);
                }
                String jsonData = new Gson().toJson(qrCode);
                mDecoder.decode(jsonData);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read is shown in the NFC status line, and nothing is decoded.
                updateNfcStatus(error.getMessage());
            }
        };
        // Reads the current value once. The listener is kept only so decodePassport can detach it.
        mDatabaseRef.addListenerForSingleValueEvent(mListener);
    }

    @Override
    public void onNfcStateChange(NfcHelper.NfcState state) {
        // The colour starts at primary dark, so any state outside the four cases keeps the off
        // colour. The tint then shows the state, and the status line shows its enum name, such as
        // "NFC state: not_enabled".
        int color = getResources().getColor(R.color.colorPrimaryDark);
        switch (state) {
            case on:
                color = getResources().getColor(R.color.colorHarmony1);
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
        updateNfcStatus(state.name());
    }
}
