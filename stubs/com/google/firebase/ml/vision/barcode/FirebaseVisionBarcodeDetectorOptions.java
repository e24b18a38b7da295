// Replacement of Firebase ML Vision's barcode detector options (not served by any registry): the formats to look for.
package com.google.firebase.ml.vision.barcode;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetectorOptions {
    private final List<BarcodeFormat> mFormats;

    private FirebaseVisionBarcodeDetectorOptions(List<BarcodeFormat> formats) {
        mFormats = formats;
    }

    /** The zxing formats the detector decodes. */
    List<BarcodeFormat> getFormats() {
        return mFormats;
    }

    public static class Builder {
        private final List<BarcodeFormat> mFormats = new ArrayList<>();

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats.clear();
            mFormats.add(FirebaseVisionBarcode.toZxing(format));
            for (int f : moreFormats) mFormats.add(FirebaseVisionBarcode.toZxing(f));
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(new ArrayList<>(mFormats));
        }
    }
}
