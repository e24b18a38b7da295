package com.cysarel.appsecurity;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the camera's part for tests: a back and a front camera, and preview frames (NV21) that
 * show a barcode, as the device's camera would deliver them.
 */
final class CameraFeed {
    private CameraFeed() {}

    /** Back camera 0 and front camera 1, their sensors turned a quarter as on a phone. */
    static void addCameras() {
        // Cleared first, so calling this again, or after another test, still leaves exactly these
        // two cameras.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * A QR code comes out square at 300 by 300, other formats 600 by 240. The preview must be at
     * least that large, because nv21 centres the code inside it.
     */
    static BitMatrix barcode(BarcodeFormat format, String text) {
        try {
            return format == BarcodeFormat.QR_CODE
                    ? new MultiFormatWriter().encode(text, format, 300, 300)
                    : new MultiFormatWriter().encode(text, format, 600, 240);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An NV21 frame: the barcode black on white in the middle (null: an empty scene), no colour. */
    static byte[] nv21(BitMatrix barcode, int width, int height) {
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution. A
        // 640 by 480 frame is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // A chroma value of 128 means no colour. The luma bytes are overwritten next with a light
        // grey of 230.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 230);
        if (barcode == null) return frame;
        // The barcode is centred with integer division. For a 640 by 480 frame and a 300 by 300 QR
        // code, it starts at 170, 90.
        int left = (width - barcode.getWidth()) / 2;
        int top = (height - barcode.getHeight()) / 2;
        for (int y = 0; y < barcode.getHeight(); y++) {
            for (int x = 0; x < barcode.getWidth(); x++) {
                // Dark modules get luma 20, which gives strong contrast against the 230
                // background.
                if (barcode.get(x, y)) frame[(top + y) * width + left + x] = 20;
            }
        }
        return frame;
    }

    /** The camera a camera1 screen holds open (null when closed). */
    static Camera camera(Activity activity) {
        // Reads the screen's private field by name, so renaming mCamera breaks every caller.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /** One preview frame of the open camera showing the barcode. */
    static void showFrame(Activity activity, BitMatrix barcode) {
        Camera camera = camera(activity);
        // Frames are built at the open camera's preview size, so their byte length matches what
        // the screen expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(barcode, size.width, size.height));
    }
}
