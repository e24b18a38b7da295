/*
 * Callbacks that deliver a barcode result as text or as raw bytes with a length, an error, or a
 * state.
 */
package com.cysarel.appsecurity.Interfaces;

public interface IBarcodeReceiver {
    void barcodeScanResult(String scanResult);
    void barcodeScanResult(byte[] raw, int len);
    void barcodeScanError(String error);
    void barcodeState(String state);
}
