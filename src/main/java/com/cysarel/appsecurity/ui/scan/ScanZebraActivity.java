/*
 * Runs a Zebra device's 2D barcode scanner through the EMDK library and feeds each read to the
 * decoder from ScanBaseActivity. initScanner only requests the EMDKManager; setup goes on in
 * onOpened, which gets the BarcodeManager, picks a scanner whose name contains "2D" and enables
 * it. Reads then repeat: each IDLE status in onStatus arms scanner.read(), and onData decodes the
 * first item of each successful read. onConnectionChange enables or releases the chosen scanner,
 * onPause drops the scanner and barcode feature, onResume takes them back, and onDestroy and
 * onClosed release the manager.
 */
package com.cysarel.appsecurity.ui.scan;

import android.content.res.ColorStateList;
import android.view.View;

import com.cysarel.appsecurity.R;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;
import java.util.List;

public class ScanZebraActivity extends ScanBaseActivity implements EMDKManager.EMDKListener, Scanner.DataListener,
        Scanner.StatusListener, BarcodeManager.ScannerConnectionListener {
    private static final String TAG = "ScanZebraActivity";

    /**
     * Null until onOpened delivers it; onResume uses a null value here to tell whether EMDK setup
     * has finished.
     */
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    /**
     * The enabled scanner, or null when none is set up; initScannerDevice acts only while it is
     * null, and deInitScanner sets it back to null.
     */
    private Scanner scanner = null;
    /**
     * Device chosen by setScanner; it is kept across pause and resume so initScannerDevice can
     * reopen the same scanner.
     */
    private ScannerInfo mScannerDevice;

    /**
     * When set, the next IDLE status uses a one-shot soft trigger instead of the hardware trigger
     * and then clears the flag.
     */
    private boolean bSoftTriggerSelected = false;
    /**
     * When set, the next IDLE status calls setDecoders and clears the flag, so the decoder config
     * is written while the scanner is idle.
     */
    private boolean bDecoderSettingsChanged = false;
    /**
     * True while the chosen scanner is disconnected; it stops onStatus from arming a new read.
     */
    private boolean bExtScannerDisconnected = false;
    /**
     * Last status text set by onStatus; it is put in front of connection messages about other
     * scanners.
     */
    private String statusString = "";
    /**
     * Serialises enabling and releasing the scanner inside onConnectionChange.
     */
    private final Object lock = new Object();

    @Override
    protected void initScanner() {
        super.initScanner();

        updateScanMode("Zebra");
        txtTextResult.setVisibility(View.GONE);

        try {
            // The result only says whether the request was accepted; the manager itself arrives
            // later in onOpened, so no scanner exists when this returns.
            EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), this);
            if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                updateScanStatus("EMDKManager object request failed!");
            }
        } catch (Exception ex) {
            updateScanStatus("Scanner initialise failed, check your setting are correct for this device. " + ex.getLocalizedMessage());
        }
    }

    private void initScannerDevice() {
        if (scanner == null) {
            // A null device is reported and the icon gets the accent colour; scanner stays null,
            // so a later call can try again.
            scanner = barcodeManager.getDevice(mScannerDevice);

            if (scanner != null) {
                // These listeners drive the read loop: onStatus arms each read and onData receives
                // its result.
                scanner.addDataListener(this);
                scanner.addStatusListener(this);

                try {
                    scanner.enable();
                    mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorHarmony1)));
                } catch (ScannerException e) {
                    updateScanStatus(e.getMessage());
                    mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                    // The partly set up scanner is released so a later initScannerDevice can try
                    // again from scratch.
                    deInitScanner();
                }
            } else {
                updateScanStatus("Failed to initialize the scanner device.");
                mScanIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            }
        }
    }

    private void setScanner() {

        List<ScannerInfo> deviceList = barcodeManager.getSupportedDevicesInfo();
        // There is no break, so when several supported devices have "2D" in their friendly name
        // the last one in the list wins; with no match, mScannerDevice keeps its previous value
        // and nothing is set up.
        for (ScannerInfo scnInfo : deviceList) {
            if (scnInfo.getFriendlyName().contains("2D")) {
                mScannerDevice = scnInfo;
            }
        }
        if (mScannerDevice != null) {
            // initScannerDevice does nothing while a scanner exists, so the old one must be
            // released before switching devices.
            deInitScanner();
            initScannerDevice();
        }
    }

    private void setDecoders() {
        // Does nothing without a scanner; it turns on EAN-8, EAN-13, Code 39 and Code 128 in the
        // current config, and other decoders keep their settings.
        if (scanner != null) {
            try {
                ScannerConfig config = scanner.getConfig();
                config.decoderParams.ean8.enabled = true;
                config.decoderParams.ean13.enabled = true;
                config.decoderParams.code39.enabled = true;
                config.decoderParams.code128.enabled = true;
                scanner.setConfig(config);

            } catch (ScannerException e) {
                updateScanStatus(e.getMessage());
            }
        }
    }

    private void deInitScanner() {
        if (scanner != null) {
            try {
                // Each teardown step has its own try, so a failing disable or listener removal
                // still lets release run and scanner become null.
                scanner.disable();
            } catch (Exception e) {
                updateScanStatus(e.getMessage());
            }

            try {
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
            } catch (Exception e) {
                updateScanStatus(e.getMessage());
            }

            try {
                scanner.release();
            } catch (Exception e) {
                updateScanStatus(e.getMessage());
            }
            scanner = null;
        }
    }

    private void initBarcodeManager() {
        barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        if (barcodeManager != null) {
            // The connection listener is what lets onConnectionChange follow the chosen scanner
            // connecting and disconnecting.
            barcodeManager.addConnectionListener(this);
        }
    }

    private void deInitBarcodeManager() {
        if (emdkManager != null) {
            // Only the barcode feature is released and emdkManager is kept, so onResume can get a
            // new BarcodeManager from the same manager.
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        updateScanStatus("EMDK open success!");
        // The field is set before initBarcodeManager, which reads the field rather than this
        // parameter.
        this.emdkManager = emdkManager;
        initBarcodeManager();
        setScanner();
    }

    @Override
    public void onClosed() {
        if (emdkManager != null) {
            emdkManager.release();
            // With emdkManager null, onResume no longer rebuilds the barcode manager, so scanning
            // stays off while the activity lives.
            emdkManager = null;
        }
        updateScanStatus("EMDK closed unexpectedly! Please close and restart the application.");
    }

    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
        String status;
        // The scanner setScanner picked: only its connection changes set it up or release it.
        String scannerName = mScannerDevice != null ? mScannerDevice.getFriendlyName() : "";

        String statusExtScanner = connectionState.toString();
        String scannerNameExtScanner = scannerInfo.getFriendlyName();

        // Only events whose friendly name equals the chosen device's name, ignoring case, enable
        // or release the scanner; events for any other device only update the status, shown after
        // statusString.
        if (scannerName.equalsIgnoreCase(scannerNameExtScanner)) {
            switch (connectionState) {
                case CONNECTED:
                    // A reconnected scanner returns to the hardware trigger, and clearing
                    // bExtScannerDisconnected lets onStatus arm reads again.
                    bSoftTriggerSelected = false;
                    synchronized (lock) {
                        initScannerDevice();
                        bExtScannerDisconnected = false;
                    }
                    break;
                case DISCONNECTED:
                    // Set before the release, so an IDLE status handled in between does not arm a
                    // read.
                    bExtScannerDisconnected = true;
                    synchronized (lock) {
                        deInitScanner();
                    }
                    break;
                default:
                    break;
            }
            status = scannerNameExtScanner + ":" + statusExtScanner;
            updateScanStatus(status);
        } else {
            bExtScannerDisconnected = false;
            status = statusString + " " + scannerNameExtScanner + ":" + statusExtScanner;
            updateScanStatus(status);
        }
    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        // Only the first item of a successful collection is decoded, with its full raw length; a
        // failed result or an empty list only updates the status.
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
            if (scanData.size() > 0) {
                byte[] rawBytes = scanData.get(0).getRawData();
                mDecoder.decode(rawBytes, rawBytes.length);
            } else {
                updateScanStatus("scan data not found");
            }
        } else {
            updateScanStatus("invalid result from scan");
        }
    }

    @Override
    public void onStatus(StatusData statusData) {
        StatusData.ScannerStates state = statusData.getState();
        switch (state) {
            case IDLE:
                statusString = statusData.getFriendlyName() + " is enabled and idle...";
                updateScanStatus(statusString);

                // The trigger type is set on each IDLE status, before the next read is armed, so a
                // change applies to that read.
                if (bSoftTriggerSelected) {
                    scanner.triggerType = Scanner.TriggerType.SOFT_ONCE;
                    bSoftTriggerSelected = false;
                } else {
                    scanner.triggerType = Scanner.TriggerType.HARD;
                }

                if (bDecoderSettingsChanged) {
                    setDecoders();
                    bDecoderSettingsChanged = false;
                }

                // A read is armed only when none is pending and the scanner is connected, which
                // keeps at most one outstanding; since each IDLE status arms the next one,
                // scanning repeats without the user interface starting it.
                if (!scanner.isReadPending() && !bExtScannerDisconnected) {
                    try {
                        scanner.read();
                    } catch (ScannerException e) {
                        updateScanStatus(e.getMessage());
                    }
                }
                break;
            case WAITING:
                statusString = "Scanner is waiting for trigger press...";
                updateScanStatus(statusString);
                break;
            case SCANNING:
                statusString = "Scanning...";
                updateScanStatus(statusString);
                break;
            case DISABLED:
                statusString = statusData.getFriendlyName() + " is disabled.";
                updateScanStatus(statusString);
                break;
            case ERROR:
                statusString = "An error has occurred.";
                updateScanStatus(statusString);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before onOpened has run, emdkManager is null and setup is left to onOpened; otherwise
        // the barcode feature and scanner released in onPause are taken back.
        if (emdkManager != null) {
            initBarcodeManager();
            initScannerDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner is released before the barcode feature it came from.
        deInitScanner();
        deInitBarcodeManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the whole manager frees all EMDK features; the scanner and barcode feature
        // were already released in onPause, which Android calls before onDestroy.
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
    }
}
