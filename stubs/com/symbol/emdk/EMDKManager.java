// Device stand-in for Zebra EMDK's EMDKManager (com.symbol.emdk): no registry serves the device API.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

/**
 * Opens asynchronously: getEMDKManager returns at once and the manager reaches the listener's
 * onOpened on the main looper, as the device's EMDK service delivers it later. The barcode
 * feature is a BarcodeManager, handed out until it is released.
 */
public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);
        void onClosed();
    }

    private BarcodeManager mBarcodeManager;

    private EMDKManager() {}

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE featureType) {
        if (mBarcodeManager == null) {
            mBarcodeManager = new BarcodeManager();
        }
        return mBarcodeManager;
    }

    public void release(FEATURE_TYPE featureType) {
        mBarcodeManager = null;
    }

    public void release() {
        release(FEATURE_TYPE.BARCODE);
    }
}
