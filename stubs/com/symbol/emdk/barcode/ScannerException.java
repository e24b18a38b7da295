// Device stand-in for Zebra EMDK's ScannerException (com.symbol.emdk.barcode).
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }
}
