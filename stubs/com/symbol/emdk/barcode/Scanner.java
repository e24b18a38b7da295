// Device stand-in for Zebra EMDK's Scanner (com.symbol.emdk.barcode): the device's 2D imager.
package com.symbol.emdk.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables, reads and keeps its config and listeners. Status and data reach the listeners on the
 * main looper, as the device delivers them later: enable gives IDLE, read arms one read (WAITING),
 * disable gives DISABLED. Nothing is scanned until the trigger is pulled: pullTrigger is the
 * device's part, called by a test or run with the bytes a barcode gives; it reaches the enabled
 * scanner only while a read is pending (SCANNING, the data, then IDLE).
 */
public class Scanner {
    public enum TriggerType { HARD, SOFT_ONCE }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    /** The enabled scanner: the one the device's trigger reaches. */
    private static Scanner sEnabledScanner;

    /**
     * Never read in this stub, so SOFT_ONCE starts no scan on read(), unlike EMDK, where it does;
     * data comes only from pullTrigger.
     */
    public TriggerType triggerType = TriggerType.HARD;

    private final ScannerInfo mInfo;
    private final List<DataListener> mDataListeners = new ArrayList<>();
    private final List<StatusListener> mStatusListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScannerConfig mConfig = new ScannerConfig();
    private boolean mEnabled;
    private boolean mReadPending;

    Scanner(ScannerInfo info) {
        mInfo = info;
    }

    public void addDataListener(DataListener listener) { mDataListeners.add(listener); }
    public void removeDataListener(DataListener listener) { mDataListeners.remove(listener); }
    public void addStatusListener(StatusListener listener) { mStatusListeners.add(listener); }
    public void removeStatusListener(StatusListener listener) { mStatusListeners.remove(listener); }

    public void enable() throws ScannerException {
        mEnabled = true;
        sEnabledScanner = this;
        postStatus(StatusData.ScannerStates.IDLE);
    }

    public void disable() throws ScannerException {
        mEnabled = false;
        mReadPending = false;
        if (sEnabledScanner == this) sEnabledScanner = null;
        postStatus(StatusData.ScannerStates.DISABLED);
    }

    public void release() throws ScannerException {
        mEnabled = false;
        mReadPending = false;
        if (sEnabledScanner == this) sEnabledScanner = null;
    }

    public ScannerConfig getConfig() throws ScannerException {
        return mConfig;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        if (!mEnabled) throw new ScannerException("Scanner is not enabled");
        mConfig = config;
    }

    public boolean isReadPending() {
        return mReadPending;
    }

    public void read() throws ScannerException {
        if (!mEnabled) throw new ScannerException("Scanner is not enabled");
        if (mReadPending) throw new ScannerException("A read is already pending");
        mReadPending = true;
        postStatus(StatusData.ScannerStates.WAITING);
    }

    /** The device's trigger, pulled with a barcode in view: its bytes reach the pending read. */
    public static void pullTrigger(byte[] barcode) {
        Scanner scanner = sEnabledScanner;
        if (scanner == null || !scanner.mReadPending) return;
        scanner.mReadPending = false;
        scanner.postStatus(StatusData.ScannerStates.SCANNING);
        ScanDataCollection data = new ScanDataCollection(ScannerResults.SUCCESS, barcode.clone());
        scanner.mHandler.post(() -> {
            for (DataListener listener : new ArrayList<>(scanner.mDataListeners)) listener.onData(data);
        });
        scanner.postStatus(StatusData.ScannerStates.IDLE);
    }

    private void postStatus(StatusData.ScannerStates state) {
        StatusData status = new StatusData(state, mInfo.getFriendlyName());
        mHandler.post(() -> {
            for (StatusListener listener : new ArrayList<>(mStatusListeners)) listener.onStatus(status);
        });
    }
}
