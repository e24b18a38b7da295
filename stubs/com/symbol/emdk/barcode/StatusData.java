// Device stand-in for Zebra EMDK's StatusData (com.symbol.emdk.barcode): a scanner state change.
package com.symbol.emdk.barcode;

public class StatusData {
    public enum ScannerStates { IDLE, WAITING, SCANNING, DISABLED, ERROR }

    private final ScannerStates mState;
    private final String mFriendlyName;

    StatusData(ScannerStates state, String friendlyName) {
        mState = state;
        mFriendlyName = friendlyName;
    }

    public ScannerStates getState() {
        return mState;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
