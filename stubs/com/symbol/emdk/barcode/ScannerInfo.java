// Device stand-in for Zebra EMDK's ScannerInfo (com.symbol.emdk.barcode): describes one scanner.
package com.symbol.emdk.barcode;

public class ScannerInfo {
    private final String mFriendlyName;

    ScannerInfo(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
