/*
 * Holds the reads that one trigger produced; the constructor starts the list with a single read.
 */
package com.solvilio.mobile.barcode.sdk;

import java.util.ArrayList;
import java.util.List;

/** The reads of one trigger. */
public class ReadResults {
    private final List<ReadResult> mResults = new ArrayList<>();

    ReadResults(ReadResult result) {
        mResults.add(result);
    }

    public int getCount() {
        return mResults.size();
    }

    public ReadResult getResultAt(int index) {
        return mResults.get(index);
    }
}
