/*
 * Decoder contract: decode text or bytes, read the cached result, and set or clear the result
 * listener.
 */
package com.cysarel.appsecurity.barcode;

public interface IBarcodeDecoder <T> {
    T decode(String rawBarcodeData);
    T decode(byte[] raw, int len);
    T getResult();
    void setBarcodeResultListener(BaseDecoder.IBarcodeResultListener listener);
    void clearBarcodeResultListener();
}
