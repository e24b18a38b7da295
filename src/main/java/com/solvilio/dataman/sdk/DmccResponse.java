package com.solvilio.dataman.sdk;

/** The reply to one command: its status (0 = no error, 101, 102) and the text after it. */
public class DmccResponse {
    /**
     * The bracketed status; compare it with DmccResponseStatusCode values.
     */
    private final int mResponseCode;
    /**
     * The text after the bracket, without the trailing CRLF.
     */
    private final String mPayload;

    DmccResponse(int responseCode, String payload) {
        mResponseCode = responseCode;
        mPayload = payload;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getPayload() {
        return mPayload;
    }
}
