// Replacement of Firebase ML Vision's image (not served by any registry): an NV21 frame and its metadata.
package com.google.firebase.ml.vision.common;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class FirebaseVisionImage {
    private final byte[] mData;
    private final FirebaseVisionImageMetadata mMetadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        mData = data;
        mMetadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(data, metadata);
    }

    /** The frame's luminance (the NV21 Y plane), turned upright by the metadata's rotation. */
    public LuminanceSource getLuminanceSource() {
        // Firebase ML Vision's image has no such method: this stub adds it to give ZXing the
        // frame's Y plane turned upright, and it throws on a frame too short for its metadata.
        int width = mMetadata.getWidth(), height = mMetadata.getHeight();
        if (width <= 0 || height <= 0 || mData.length < width * height) {
            throw new IllegalArgumentException("Frame does not match its metadata " + width + "x" + height);
        }
        byte[] y = mData;
        for (int turn = 0; turn < (mMetadata.getRotation() & 3); turn++) {
            byte[] turned = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    turned[col * height + (height - 1 - row)] = y[row * width + col];
                }
            }
            y = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        return new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
    }
}
