// Replacement of Firebase ML Vision's image metadata (not served by any registry): frame size, format and rotation.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    private final int mWidth, mHeight, mFormat, mRotation;

    private FirebaseVisionImageMetadata(int width, int height, int format, int rotation) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
        mRotation = rotation;
    }

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public int getFormat() { return mFormat; }
    /** Quarter turns clockwise that make the frame upright (0 to 3). */
    public int getRotation() { return mRotation; }

    public static class Builder {
        private int mWidth, mHeight, mFormat, mRotation;

        public Builder setWidth(int width) { mWidth = width; return this; }
        public Builder setHeight(int height) { mHeight = height; return this; }
        public Builder setFormat(int format) { mFormat = format; return this; }
        public Builder setRotation(int rotation) { mRotation = rotation; return this; }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(mWidth, mHeight, mFormat, mRotation);
        }
    }
}
