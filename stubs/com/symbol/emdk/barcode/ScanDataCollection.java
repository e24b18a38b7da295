// Device stand-in for Zebra EMDK's ScanDataCollection (com.symbol.emdk.barcode): the data of one read.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {
    /**
     * Only raw bytes here; EMDK's ScanData also gives text, label type, timestamp.
     */
    public static class ScanData {
        private final byte[] mRawData;

        ScanData(byte[] rawData) {
            mRawData = rawData;
        }

        public byte[] getRawData() {
            return mRawData;
        }
    }

    private final ScannerResults mResult;
    private final ArrayList<ScanData> mScanData = new ArrayList<>();

    ScanDataCollection(ScannerResults result, byte[] rawData) {
        mResult = result;
        mScanData.add(new ScanData(rawData));
    }

    public ScannerResults getResult() {
        return mResult;
    }

    public ArrayList<ScanData> getScanData() {
        return mScanData;
    }
}
