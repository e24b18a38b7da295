/*
 * Drives a Chainway handheld's laser barcode scanner and RFID reader from hardware keys, on top of
 * ScanBaseActivity's decoding and status display. initRfid and initScanner read comma-separated
 * key codes from SharedPreferenceHelper into two lists and create the receivers. onKeyDown starts
 * a barcode or RFID scan when the pressed key is in the matching list, and onKeyUp stops the
 * barcode scan a second later through mHandler. The receivers call back through the
 * IBarcodeReceiver and IRfidReceiver methods, which send barcodes to mDecoder, RFID results to
 * onNfcTag, and errors to the status lines with a beep.
 */
package com.cysarel.appsecurity.ui.scan;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cysarel.appsecurity.Interfaces.IBarcodeReceiver;
import com.cysarel.appsecurity.Interfaces.IRfidReceiver;
import com.cysarel.appsecurity.R;
import com.cysarel.appsecurity.helper.ChainwayBarcodeReceiver;
import com.cysarel.appsecurity.helper.ChainwayRfidReceiver;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class ScanChainwayActivity extends ScanBaseActivity implements IBarcodeReceiver, IRfidReceiver {
    private ChainwayBarcodeReceiver mChainwayBarcodeReceiver;
    private ChainwayRfidReceiver mChainwayRfidReceiver;
    private Handler mHandler;
    /**
     * Android key codes that start a laser scan; filled once by initScanner and searched on every
     * key down and key up.
     */
    private List<Integer> mBarcodeKeyCodes = new ArrayList<>();
    /**
     * Key codes that start an RFID read; it stays empty when no RFID key code is saved, so then no
     * key starts RFID.
     */
    private List<Integer> mRfidKeyCodes = new ArrayList<>();

    @Override
    protected void initRfid() {
        String keyCodeString = SharedPreferenceHelper.getRfidKeyCodes(this);
        // A null or empty setting skips both parsing and receiver creation, so
        // mChainwayRfidReceiver stays null.
        if (keyCodeString == null || keyCodeString.isEmpty()) {
            updateRfidStatus("No RFID key code");
        } else {
            String[] keyCodes;
            if (keyCodeString.contains(",")) {
                keyCodes = keyCodeString.split(",");
            } else {
                keyCodes = new String[1];
                keyCodes[0] = keyCodeString;
            }

            for (String key : keyCodes) {
                try {
                    // Each entry is parsed on its own: "139,280" adds 139 and 280, while an entry
                    // such as "abc" shows a toast and is skipped and the other entries are still
                    // added.
                    int code = Integer.valueOf(key);
                    mRfidKeyCodes.add(code);
                } catch (Exception ex) {
                    Toast.makeText(this, "Invalid RFID key code", Toast.LENGTH_LONG).show();
                }
            }

            try {
                // If creation throws, the message goes to the RFID status and the receiver stays
                // null, while the key codes already parsed stay in the list.
                mChainwayRfidReceiver = new ChainwayRfidReceiver(ScanChainwayActivity.this, this, "");
            } catch (Exception ex) {
                ex.printStackTrace();
                updateRfidStatus(ex.getMessage());
            }
        }
    }

    @Override
    protected void initScanner() {
        super.initScanner();

        // Fetch available key codes from settings
        String keyCodeString = SharedPreferenceHelper.getLaserScanKeyCodes(this);
        String[] keyCodes;
        // Parsed the same way as in initRfid: "293" gives [293], and an entry that does not parse
        // only shows a toast.
        if (keyCodeString.contains(",")) {
            keyCodes = keyCodeString.split(",");
        } else {
            keyCodes = new String[1];
            keyCodes[0] = keyCodeString;
        }
        for (String key : keyCodes) {
            try {
                int code = Integer.valueOf(key);
                mBarcodeKeyCodes.add(code);
            } catch (Exception ex) {
                Toast.makeText(this, "Invalid laser scan key code", Toast.LENGTH_LONG).show();
            }
        }

        updateScanMode("Chainway");
        txtTextResult.setVisibility(View.GONE);

        // The handler is made first: a trigger key release posts to it even when the receiver
        // failed.
        mHandler = new Handler();
        try {
            mChainwayBarcodeReceiver = new ChainwayBarcodeReceiver(ScanChainwayActivity.this, this);
            // The scan icon is tinted only after the receiver is built, so its colour shows
            // whether the laser scanner is ready.
            mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));
        } catch (Exception ex) {
            ex.printStackTrace();
            updateScanStatus(ex.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getRepeatCount() == 0 starts the laser only on the first down event of a press, so
        // holding the trigger does not restart it on each auto-repeat; the key is consumed.
        if (mBarcodeKeyCodes.contains(keyCode) && event.getRepeatCount() == 0) {
            laserScan();
            return true;
        } else if (mRfidKeyCodes.contains(keyCode)) {
            rfidScan();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mBarcodeKeyCodes.contains(keyCode) && event.getRepeatCount() == 0) {
            Log.d("XXXX", "WAITING TO STOP");

            // The stop is delayed by 1000 ms, so a scan started on key down runs for one more
            // second after release; the null check covers a receiver that was never built or was
            // cleared by onDestroy.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != mChainwayBarcodeReceiver) {
                        mChainwayBarcodeReceiver.stopScan();
                    }
                }
            }, 1000);

            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are closed and set to null before super.onDestroy, so a stop still queued
        // on mHandler finds no receiver.
        if (mChainwayRfidReceiver != null) {
            mChainwayRfidReceiver.close();
            mChainwayRfidReceiver = null;
        }

        if (null != mChainwayBarcodeReceiver) {
            mChainwayBarcodeReceiver.stopScan();
            mChainwayBarcodeReceiver.close();
            mChainwayBarcodeReceiver = null;
        }

        super.onDestroy();
    }

    private void laserScan() {
        if (mChainwayBarcodeReceiver != null) {
            mChainwayBarcodeReceiver.startScan();
        }
    }

    private void rfidScan() {
        try {
            // Any exception from starting the read is caught, including the one thrown when the
            // receiver was never created, and is shown as "Rfid: " plus its message, with a beep.
            mChainwayRfidReceiver.startScan();
        } catch (Exception e) {
            SharedPreferenceHelper.makeABoop();
            updateRfidStatus("Rfid: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void barcodeScanResult(String result) {
        // Both barcode callbacks pass the data straight to ScanBaseActivity's mDecoder; the byte
        // form passes len along with the buffer.
        mDecoder.decode(result);
    }

    @Override
    public void barcodeScanResult(byte[] result, int len) {
        mDecoder.decode(result, len);
    }

    @Override
    public void barcodeScanError(String error) {
        SharedPreferenceHelper.makeABoop();
        updateScanStatus(error);
    }

    @Override
    public void barcodeState(String message) {
        updateScanStatus(message);
    }

    @Override
    public void rfidResult(String result) {
        onNfcTag(result);
    }

    @Override
    public void rfidError(String error) {
        SharedPreferenceHelper.makeABoop();
        updateRfidStatus(error);
        // An error tints the RFID icon with the accent colour and rfidStatus sets it back to the
        // ready colour, so the icon follows the latest callback.
        mRfIdIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
    }

    @Override
    public void rfidStatus(String status) {
        updateRfidStatus(status);
        mRfIdIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));
    }
}
