// Device stand-in for Chainway's barcode API (com.barcode.BarcodeUtility): no registry serves the device API.
package com.barcode;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps the configuration it is given. startScan switches the opened module's laser on; a
 * barcode the device then reads goes out as the result broadcast it was told to send (output
 * mode 2): the configured action, the text under the configured data extra, the bytes under
 * "dataBytes" and "SCAN_STATE" "ok". barcodeRead is the device's part, called by a test or run
 * with the bytes a barcode gives; it reads nothing while no scan is running. A scan stopped
 * before any read sends the failure broadcast ("SCAN_STATE" "fail", no data) when failure
 * broadcasts are on.
 */
public class BarcodeUtility {
    public enum ModuleType { BARCODE_2D }

    private static final String EXTRA_DATA_BYTES = "dataBytes";
    private static final String EXTRA_SCAN_STATE = "SCAN_STATE";
    private static final int OUTPUT_MODE_BROADCAST = 2;

    private static BarcodeUtility sInstance;

    private int mOutputMode;
    private String mResultAction;
    private String mResultDataExtra;
    private boolean mReleaseScan;
    private boolean mFailureBroadcast;
    private boolean mContinuousScan;
    private boolean mFailureSound;
    private boolean mSuccessSound;
    private boolean mEnter;
    private ModuleType mOpenModule;
    private boolean mScanning;

    private BarcodeUtility() {}

    public static synchronized BarcodeUtility getInstance() {
        if (sInstance == null) sInstance = new BarcodeUtility();
        return sInstance;
    }

    public void setOutputMode(Context context, int mode) { mOutputMode = mode; }

    public void setScanResultBroadcast(Context context, String action, String dataExtra) {
        mResultAction = action;
        mResultDataExtra = dataExtra;
    }

    public void setReleaseScan(Context context, boolean release) { mReleaseScan = release; }
    public void setScanFailureBroadcast(Context context, boolean enable) { mFailureBroadcast = enable; }
    public void enableContinuousScan(Context context, boolean enable) { mContinuousScan = enable; }
    /**
     * The sound flags are only stored: this stub plays nothing, whereas Chainway's scanner plays
     * the chosen success or failure sound.
     */
    public void enablePlayFailureSound(Context context, boolean enable) { mFailureSound = enable; }
    public void enablePlaySuccessSound(Context context, boolean enable) { mSuccessSound = enable; }
    public void enableEnter(Context context, boolean enable) { mEnter = enable; }

    public void open(Context context, ModuleType moduleType) { mOpenModule = moduleType; }

    public void close(Context context, ModuleType moduleType) {
        if (mOpenModule == moduleType) {
            mOpenModule = null;
            mScanning = false;
        }
    }

    public void startScan(Context context, ModuleType moduleType) {
        if (mOpenModule == moduleType) mScanning = true;
    }

    public void stopScan(Context context, ModuleType moduleType) {
        if (mOpenModule != moduleType || !mScanning) return;
        mScanning = false;
        if (mFailureBroadcast && mOutputMode == OUTPUT_MODE_BROADCAST) {
            context.sendBroadcast(new Intent(mResultAction).putExtra(EXTRA_SCAN_STATE, "fail"));
        }
    }

    /** The device's laser reads a barcode with these bytes. */
    public void barcodeRead(Context context, byte[] barcode) {
        if (!mScanning) return;
        if (!mContinuousScan) mScanning = false;
        if (mOutputMode == OUTPUT_MODE_BROADCAST) {
            context.sendBroadcast(new Intent(mResultAction)
                    .putExtra(mResultDataExtra, new String(barcode))
                    .putExtra(EXTRA_DATA_BYTES, barcode.clone())
                    .putExtra(EXTRA_SCAN_STATE, "ok"));
        }
    }
}
