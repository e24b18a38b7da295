// Device stand-in for Chainway's UHF RFID reader API (com.rscja.deviceapi.RFIDWithUHFUART).
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * init powers the reader up and succeeds; inventorySingleTag returns the tag in the reader's field
 * while it is powered, else null. putTagInField is the device's part: a test or run puts a tag in
 * the field (null takes it away). free powers the reader down.
 */
public class RFIDWithUHFUART {
    private static RFIDWithUHFUART sInstance;
    private static volatile UHFTAGInfo sTagInField;

    private volatile boolean mPowered;

    private RFIDWithUHFUART() {}

    public static synchronized RFIDWithUHFUART getInstance() {
        if (sInstance == null) sInstance = new RFIDWithUHFUART();
        return sInstance;
    }

    public boolean init() {
        mPowered = true;
        return true;
    }

    public boolean setEPCAndTIDMode() {
        return mPowered;
    }

    public UHFTAGInfo inventorySingleTag() {
        return mPowered ? sTagInField : null;
    }

    public boolean free() {
        mPowered = false;
        return true;
    }

    public static void putTagInField(UHFTAGInfo tag) {
        sTagInField = tag;
    }
}
