package com.solvilio.mobile.barcode.sdk;

/** One read: whether a barcode was decoded, its text and the reader's XML result. */
public class ReadResult {
    /**
     * False when the XML status is anything but GOOD READ; a read string without XML always gives
     * true.
     */
    private final boolean mGoodRead;
    private final String mReadString;
    /**
     * Null when the read arrived only as a read string.
     */
    private final String mXml;

    ReadResult(boolean goodRead, String readString, String xml) {
        mGoodRead = goodRead;
        mReadString = readString;
        mXml = xml;
    }

    public boolean isGoodRead() {
        return mGoodRead;
    }

    /** The decoded text; null for a bad read. */
    public String getReadString() {
        return mReadString;
    }

    /** The XML result (status, base64 full_string, symbology, statistics); null when not sent. */
    public String getXml() {
        return mXml;
    }
}
