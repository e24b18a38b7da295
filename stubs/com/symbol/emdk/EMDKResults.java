// Device stand-in for Zebra EMDK's EMDKResults (com.symbol.emdk): the status of an EMDK request.
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
