/*
 * Drives a 2D barcode module through BarcodeUtility. The constructor configures the module to
 * broadcast each scan result, opens it, and registers this receiver for that broadcast. onReceive
 * then passes either the raw bytes or an error to the IBarcodeReceiver. startScan and stopScan
 * trigger reads, and close shuts the module and unregisters the receiver.
 */
package com.cysarel.appsecurity.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysarel.appsecurity.Interfaces.IBarcodeReceiver;
import com.barcode.BarcodeUtility;

public class ChainwayBarcodeReceiver extends BroadcastReceiver {

    /**
     * The module broadcasts results under this action, and the same string is the filter
     * registered below, so both must change together.
     */
    private String CHAINWAY_BARCODE_ACTION = "com.scanner.broadcast";

    private String CHAINWAY_INTENT_DATA = "data";

    /**
     * onReceive reads the payload from this extra, not from the "data" name given to
     * setScanResultBroadcast.
     */
    private String CHAINWAY_INTENT_DATABYTES = "dataBytes";

    private String CHAINWAY_INTENT_SCAN_STATE = "SCAN_STATE";

    private IBarcodeReceiver mListener;

    private Context mContext;

    private BarcodeUtility mBarcodeUtility;

    public ChainwayBarcodeReceiver(Context context, IBarcodeReceiver delegate) {
        mListener = delegate;
        mContext = context;

        mBarcodeUtility = BarcodeUtility.getInstance();
        mBarcodeUtility.setOutputMode(context, 2);
        mBarcodeUtility.setScanResultBroadcast(context, CHAINWAY_BARCODE_ACTION, CHAINWAY_INTENT_DATA);
        mBarcodeUtility.open(context, BarcodeUtility.ModuleType.BARCODE_2D);
        mBarcodeUtility.setReleaseScan(context, false);
        mBarcodeUtility.setScanFailureBroadcast(context, true);
        // With continuous scan, sounds and the appended Enter all off, feedback is left to the
        // listener. Failure broadcasts are on, which lets onReceive report empty reads.
        mBarcodeUtility.enableContinuousScan(context, false);
        mBarcodeUtility.enablePlayFailureSound(context, false);
        mBarcodeUtility.enablePlaySuccessSound(context, false);
        mBarcodeUtility.enableEnter(context, false);

        // Register Barcode Event
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CHAINWAY_BARCODE_ACTION);
        // close unregisters against this same context, so that context must outlive this object.
        mContext.registerReceiver(this, intentFilter);
        // This call runs before the constructor returns, so the listener must already be usable.
        mListener.barcodeState("Ready");
    }


    public void startScan() {
        if (mBarcodeUtility != null)
            mBarcodeUtility.startScan(mContext, BarcodeUtility.ModuleType.BARCODE_2D);
    }



    public void stopScan() {
        if (mBarcodeUtility != null)
            mBarcodeUtility.stopScan(mContext, BarcodeUtility.ModuleType.BARCODE_2D);
    }



    public void close() {
        if (mBarcodeUtility != null)
            mBarcodeUtility.close(mContext, BarcodeUtility.ModuleType.BARCODE_2D);

        mContext.unregisterReceiver(this);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] barcodeBytes = intent.getByteArrayExtra(CHAINWAY_INTENT_DATABYTES);
        String state = intent.getStringExtra(CHAINWAY_INTENT_SCAN_STATE);

        // A failed read arrives with no bytes or empty bytes, and the state extra is appended to
        // the message even when it is absent, e.g. "Barcode data is empty (null)".
        if (barcodeBytes == null || barcodeBytes.length == 0) {
            if (mListener != null)
                mListener.barcodeScanError("Barcode data is empty (" + state + ")");
        } else {
            if (mListener != null) {
                mListener.barcodeScanResult(barcodeBytes, barcodeBytes.length);
            }
        }
    }
}
