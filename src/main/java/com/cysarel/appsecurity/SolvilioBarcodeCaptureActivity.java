/*
 * Reads one barcode with the phone camera through a Solvilio ReaderDevice, or takes a value from
 * an NFC tag, then decodes it according to the "BarcodeType" extra and returns the result to the
 * caller. onCreate sets the title, reader, NFC and a decoder whose listener puts "BarcodeResult"
 * and "BarcodeType" into the result intent and finishes. onStart connects, onConnectionCompleted
 * starts scanning, and onConnectionStateChanged enables the QR and PDF417 symbologies and sends
 * reader settings. onReadResultReceived passes the first good read to the decoder or scans again,
 * while NFC values for the QR types first go through a one-time Firebase lookup under "passport".
 * Scan start, read success and decode success are written to the scan log with the complex id, and
 * onStop stops and disconnects the reader and removes any pending lookup listener.
 */
package com.cysarel.appsecurity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.Interfaces.INfcListener;
import com.cysarel.appsecurity.barcode.BaseDecoder;
import com.cysarel.appsecurity.barcode.CharlieQrCodeDecoder;
import com.cysarel.appsecurity.barcode.DriverLicenseDecoder;
import com.cysarel.appsecurity.barcode.IBarcodeDecoder;
import com.cysarel.appsecurity.barcode.VehicleLicenseDecoder;
import com.cysarel.appsecurity.helper.NfcHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.cysarel.appsecurity.model.CharlieQrCode;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SolvilioBarcodeCaptureActivity extends BaseActivity implements ReaderDevice.OnConnectionCompletedListener,
        ReaderDevice.ReaderDeviceListener, INfcListener {
    /**
     * The runtime class name, written as the source of every scan log entry from this activity.
     */
    private final String TAG = this.getClass().getName();

    // ui
    private ImageView mNfcIcon, mScanIcon;
    private TextView txtMessage;

    // scanner
    private ReaderDevice mReader;
    private IBarcodeDecoder mDecoder;
    private String mComplexId = "";
    /**
     * Set from the "BarcodeType" extra in onCreate and fixed for the activity's life. It selects
     * the title, the decoder, the NFC path, and whether camera reads are decoded as bytes or as
     * text.
     */
    private String mBarcodeType;

    // firebase
    private DatabaseReference mDatabaseRef;
    private ValueEventListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // control theme.
        if (SharedPreferenceHelper.getUseLightTheme(SolvilioBarcodeCaptureActivity.this)) {
            setTheme(R.style.AppTheme_Light_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }

        // create activity based on layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solvilio_barcode_capture);

        // construct
        mComplexId = getIntent().getStringExtra("Complex");
        // The extra must be present, since switching on a null String throws NullPointerException.
        // An unlisted value keeps the title from the layout and gets the vehicle decoder.
        mBarcodeType = getIntent().getStringExtra("BarcodeType");
        RelativeLayout layout = findViewById(R.id.Solvilio_Layout);
        TextView label = findViewById(R.id.txtSolvilio_title);
        txtMessage = findViewById(R.id.txtSolvilio_message);

        // display title based on incoming type.
        switch (mBarcodeType) {
            case "charlieQrCodeQuick":
                label.setText(R.string.scanQuickQRCode);
                break;
            case "charlieQrCode":
                label.setText(R.string.scanQRCode);
                break;
            case "driver":
                label.setText(R.string.scanVisitor);
                break;
            case "vehicle":
                label.setText(R.string.scanVehicle);
                break;
        }

        // hook up reader.
        mReader = ReaderDevice.getPhoneCameraDevice(this, 0, 1, layout);
        // The listener is set here, before onStart calls connect, so connection, availability and
        // read callbacks reach this activity.
        mReader.setReaderDeviceListener(this);

        // get image views.
        mScanIcon = findViewById(R.id.Solvilio_scanIcon);
        mNfcIcon = findViewById(R.id.Solvilio_nfcIcon);

        // attach nfc
        mNfcListener = this;
        setupNfc();

        // create decoder for this scan.
        createBarcodeDecoder();

        // log start of scan.
        SharedPreferenceHelper.writeToScanLog(
                this,
                mComplexId,
                TAG,
                "BARCODE_START_SCAN",
                mBarcodeType);
    }

    protected void onStart() {
        super.onStart();

        // The message shows "not connected" until onConnectionCompleted and
        // onConnectionStateChanged report the outcome of this connect.
        if (mReader.getConnectionState() != ConnectionState.Connected) {
            mReader.connect(this);
            setMessage("Scanner not connected", getResources().getColor(R.color.colorReject));
        } else {
            setMessage("Scanner connected", getResources().getColor(R.color.colorApprove));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop the scanner; onStart connects it again.
        mReader.stopScanning();
        // Because the reader is disconnected on every stop, each return to the foreground goes
        // through onStart's connect and the set-up in onConnectionStateChanged again.
        mReader.disconnect();

        // remove passport watcher
        if (mDatabaseRef != null) {
            if (mListener != null) {
                // Removing the listener means a lookup still in flight cannot decode and finish
                // the activity after it has stopped.
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }
    }

    @Override
    public void onConnectionCompleted(ReaderDevice reader, Throwable throwable) {
        // response from connect.
        if (throwable != null) {
            // A failed connect leaves scanning stopped; only a later onStart or a granted
            // permission calls connect again.
            if (mReader != null) {
                // stop trying to scan if not connected
                mReader.stopScanning();
            }
            setMessage("Stopped scanning", getResources().getColor(R.color.colorPending));
        } else {
            if (mReader != null) {
                setMessage("Started scanning", getResources().getColor(R.color.colorHarmony2));
                // Scanning starts only after a successful connect, not from onStart directly.
                mReader.startScanning();
            }
        }
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice reader) {
        // response for connection state.
        if (reader.getConnectionState() == ConnectionState.Connected) {
            // Symbologies and reader settings are sent on each change to Connected, so a reconnect
            // after onStop configures the reader again. The three settings go as plain command
            // strings to the reader's DataMan system.
            mReader.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, null);
            mReader.setSymbologyEnabled(ReaderDevice.Symbology.MICROPDF417, true, null);
            mReader.setSymbologyEnabled(ReaderDevice.Symbology.PDF417, true, null);
            mReader.getDataManSystem().sendCommand("SET DECODER.EFFORT 3");
            mReader.getDataManSystem().sendCommand("SET FOCUS.FOCUSTIME 5");
            mReader.getDataManSystem().sendCommand("SET IMAGE.SIZE 90");

            setMessage("Connected & set up", getResources().getColor(R.color.colorApprove));
        } else if (reader.getConnectionState() == ConnectionState.Disconnected) {
            setMessage("Scanner disconnected", getResources().getColor(R.color.colorReject));
        }
    }

    @Override
    public void onNfcStateChange(NfcHelper.NfcState state) {
        // Starting from this colour means an NFC state not handled below keeps the same tint as
        // off.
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
    // callback from activity --- piggy back off NFC
    protected void onNfcTag(String value) {
        // NFC values share the decoders with camera reads but always arrive as a string, so a
        // driver value is decoded from text, not from Base64 bytes.
        processNfcValue(value);
    }

    private void processNfcValue(String value) {
        // Only the two QR types go through the passport lookup; "driver", "vehicle" and any other
        // type decode the tag value directly.
        switch (mBarcodeType) {
            case "driver":
                mDecoder.decode(value);
                break;
            case "charlieQrCodeQuick":
            case "charlieQrCode":
                decodePassport(value);
                break;
            default:
                mDecoder.decode(value);
                break;
        }
    }

    /**
     * Reads passport/<value> once. An existing record becomes a CharlieQrCode; otherwise the raw
     * value is wrapped as is. Either way it reaches the decoder as JSON. A failed lookup is shown
     * as the message.
     */
    private void decodePassport(final String value) {
        // remove previous listener
        if (mDatabaseRef != null) {
            // Dropping the earlier listener keeps at most one lookup pending, so a second tag read
            // before the first reply replaces it.
            if (mListener != null) {
                mDatabaseRef.removeEventListener(mListener);
                mListener = null;
            }
            mDatabaseRef = null;
        }

        // attach firebase for passport
        mDatabaseRef = FirebaseDatabase.getInstance().getReference().child("passport").child(value);

        mListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                CharlieQrCode reading;

                if (dataSnapshot.exists()) {
                    // found passport
                    reading = new CharlieQrCode(dataSnapshot);
                } else {
                    // no passport, just pass in as is.
                    reading = new CharlieQrCode(value);
                }

                // Both branches are serialized by Gson, so the QR decoder receives a JSON
                // CharlieQrCode here, while camera reads hand it the raw read string.
                String result = new Gson().toJson(reading);
                mDecoder.decode(result);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed lookup only shows the database message; nothing is decoded and the
                // activity stays open for another tag.
                setMessage(databaseError.getMessage(), getResources().getColor(R.color.colorReject));
            }
        };

        // A single-value listener fires once with the current data and then stops listening.
        mDatabaseRef.addListenerForSingleValueEvent(mListener);
    }

    /**
     * Walks the reader's result XML, tracking the name of the latest start tag, and Base64-decodes
     * the first text found inside full_string. It returns null if full_string closes without text
     * or the document holds no full_string. It also returns null if parsing or decoding throws.
     * Namespace awareness makes getName return the local name, so a prefixed full_string tag still
     * matches.
     */
    private byte[] getFullStringBytes(ReadResult result) {
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser myParser = xmlFactoryObject.newPullParser();

            String currentTag = "";
            myParser.setInput(new StringReader(result.getXml()));

            int event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    currentTag = myParser.getName();
                }

                if ((event == XmlPullParser.TEXT) && (currentTag.equals("full_string"))) {
                    String text = myParser.getText();
                    return Base64.decode(text, Base64.DEFAULT);
                }

                // An empty full_string element reaches its end tag with no text event in between,
                // so null is returned rather than reading text from later elements.
                if ((event == XmlPullParser.END_TAG) && (currentTag.equals("full_string"))) return null;

                event = myParser.next();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
        // response for scanner
        if (readResults.getCount() > 0) {
            // we have results
            ReadResult result = readResults.getResultAt(0);
            // Only the first result is examined; any further results in the same batch are
            // ignored.
            if (result.isGoodRead()) {
                setMessage("Good scan", getResources().getColor(R.color.colorApprove));

                // log read
                SharedPreferenceHelper.writeToScanLog(
                        this,
                        mComplexId,
                        TAG,
                        "BARCODE_READ_SUCCESS",
                        mBarcodeType);

                // Driver licences are decoded from the raw bytes in the XML rather than the read
                // string. A null from getFullStringBytes is passed on unchanged.
                if( mBarcodeType.equals("driver")){
                    mDecoder.decode(getFullStringBytes(result), 0);
                } else {
                    mDecoder.decode(result.getReadString());
                }

            } else {
                // bad read
                setMessage("Bad scan, trying again", getResources().getColor(R.color.colorPending));
                // Bad reads and empty batches restart scanning so the camera keeps trying; a good
                // read does not restart it here.
                readerDevice.startScanning();
            }
        } else {
            setMessage("No results.", getResources().getColor(R.color.colorPending));
            readerDevice.startScanning();
        }
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice reader) {
        // response for device availability changes.
        if (reader.getAvailability() == ReaderDevice.Availability.AVAILABLE) {
            setMessage("Scanner available.", getResources().getColor(R.color.colorApprove));
        } else {
            setMessage("Scanner disconnected.", getResources().getColor(R.color.colorReject));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // control permissions for camera.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every entry must be granted: [GRANTED, DENIED] gives false. An empty array leaves the
        // value true, and connect is still attempted.
        boolean wasGranted = true;
        for (int grantResult : grantResults) {
            wasGranted = wasGranted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (wasGranted) {
            // Connecting only when not already connected avoids a second connect on a working
            // reader.
            if (mReader.getConnectionState() != ConnectionState.Connected) {
                mReader.connect(this);
            }
        }
    }

    /**
     * Picks the decoder for mBarcodeType; "charlieQrCodeQuick" reads a QR code as "charlieQrCode"
     * does. Every listener puts the result and type into the result intent, logs the success and
     * finishes.
     */
    private void createBarcodeDecoder() {
        switch (mBarcodeType) {
            case "charlieQrCodeQuick":
            case "charlieQrCode":
                mDecoder = new CharlieQrCodeDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultCharlieQrCode>) result -> {
                    Intent output = new Intent();
                    output.putExtra("BarcodeResult", result);
                    output.putExtra("BarcodeType", mBarcodeType);
                    // As in the house picker, a decoded result returns with RESULT_CANCELED, so
                    // callers find it by the "BarcodeResult" extra.
                    setResult(RESULT_CANCELED, output);

                    // log success
                    SharedPreferenceHelper.writeToScanLog(
                            getApplicationContext(),
                            mComplexId,
                            TAG,
                            "BARCODE_DECODE_SUCCESS",
                            mBarcodeType);

                    finish();
                });
                break;
            case "driver":
                // pdf417 driver license
                mDecoder = new DriverLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultDriverLicense>) result -> {
                    Intent output = new Intent();
                    output.putExtra("BarcodeResult", result);
                    output.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, output);

                    // log success
                    SharedPreferenceHelper.writeToScanLog(
                            getApplicationContext(),
                            mComplexId,
                            TAG,
                            "BARCODE_DECODE_SUCCESS",
                            mBarcodeType);

                    finish();
                });
                break;

            default:
                // "vehicle" and every unlisted type land here.
                mDecoder = new VehicleLicenseDecoder();
                mDecoder.setBarcodeResultListener((BaseDecoder.IBarcodeResultListener<BarcodeResultVehicleLicense>) result -> {
                    Intent output = new Intent();
                    output.putExtra("BarcodeResult", result);
                    output.putExtra("BarcodeType", mBarcodeType);
                    setResult(RESULT_CANCELED, output);

                    // log success
                    SharedPreferenceHelper.writeToScanLog(
                            getApplicationContext(),
                            mComplexId,
                            TAG,
                            "BARCODE_DECODE_SUCCESS",
                            mBarcodeType);

                    finish();
                });
                break;
        }
    }

    // message logic.
    private void setMessage(String message, int color) {
        // Reader and Firebase callbacks call this, possibly off the main thread. runOnUiThread
        // posts the update to the UI thread, or runs it at once when already on it. Each message
        // also retints the scan icon with the given colour.
        runOnUiThread(() -> {
            txtMessage.setText(message);
            mScanIcon.setImageTintList(ColorStateList.valueOf(color));
        });
    }
}
