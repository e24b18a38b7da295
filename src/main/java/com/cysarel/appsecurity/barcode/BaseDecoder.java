/*
 * Holds the one result listener that subclasses notify. Setting a listener replaces the old one
 * and clearing sets it to null. Subclasses call it without a null check, so it must be set before
 * decoding.
 */
package com.cysarel.appsecurity.barcode;

public class BaseDecoder {
    protected IBarcodeResultListener mBarcodeResultListener;

    public void setBarcodeResultListener(IBarcodeResultListener listener) {
        mBarcodeResultListener = listener;
    }

    public void clearBarcodeResultListener() {
        mBarcodeResultListener = null;
    }

    public interface IBarcodeResultListener<T>{
        void onHasBarcodeResult(T result);
    }
}
