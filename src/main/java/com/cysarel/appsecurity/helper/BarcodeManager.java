/*
 * Runs camera frames through one shared Firebase ML Kit barcode detector and reports every outcome
 * to a single listener. A caller takes the lazily built singleton and calls init to set the
 * listener and the frame's width, height and rotation. It then hands raw NV21 frames to tryDecode,
 * and the detection outcome comes back asynchronously as a BarcodeManagerResult through the
 * listener's sendMessage. The states are -1 for setup or detector errors, 0 for no barcode, 1 with
 * the first barcode's raw bytes, and 2 when a frame is refused because another is still in
 * detection. close tears everything down so the next getInstance starts fresh.
 */
package com.cysarel.appsecurity.helper;

import android.graphics.ImageFormat;
import android.util.Log;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.util.Locale;

public class BarcodeManager {
    private static String TAG = "BarcodeManager";
    /**
     * Static, so close() on any instance shuts the one detector shared by the singleton;
     * close() also drops the singleton, so the next getInstance() builds a new detector.
     */
    private static FirebaseVisionBarcodeDetector mBarcodeDetector;
    private FirebaseVisionImageMetadata mVisionMetadata;
    private static BarcodeManager sInstance;
    public IBarcodeManager barcodeManagerListener;
    /**
     * Set before detection starts and cleared in both the success and failure callbacks, so an
     * instance has at most one frame in detection. Frames arriving meanwhile are answered with
     * state 2, not queued; close also clears the flag.
     */
    private boolean isBusy = false;

    /**
     * The constructor is private, so instances come only from getInstance. Limiting the detector
     * to these six formats means barcodes of any other format are reported as not detected.
     */
    private BarcodeManager()
    {
        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(
                                FirebaseVisionBarcode.FORMAT_PDF417,
                                FirebaseVisionBarcode.FORMAT_QR_CODE,
                                FirebaseVisionBarcode.FORMAT_CODE_128,
                                FirebaseVisionBarcode.FORMAT_CODE_39,
                                FirebaseVisionBarcode.FORMAT_EAN_13,
                                FirebaseVisionBarcode.FORMAT_EAN_8)
                        .build();

        mBarcodeDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    /**
     * Must run before tryDecode, or tryDecode returns early with state -1. The metadata tells the
     * detector how to read each byte array, so width and height must match the frames passed: a
     * 640x480 NV21 frame is 640*480*3/2 = 460800 bytes. Calling init again replaces both the
     * listener and the metadata.
     */
    public void init(IBarcodeManager mgr, int cameraWidth, int cameraHeight, int imageRotation)
    {
        this.barcodeManagerListener = mgr;
        this.mVisionMetadata = new FirebaseVisionImageMetadata.Builder()
                        .setWidth(cameraWidth)
                        .setHeight(cameraHeight)
                        .setFormat(ImageFormat.NV21)
                        .setRotation(imageRotation)
                        .build();
    }

    /**
     * Every caller gets the same object until close, so all callers share one listener slot. A
     * second init replaces the first caller's listener and frame metadata.
     */
    public static BarcodeManager getInstance()
    {
        if (sInstance == null)
            sInstance = new BarcodeManager();

        return sInstance;
    }

    /**
     * Any exception from closing the detector is swallowed, so the busy flag and the singleton are
     * still reset. A caller that still holds this instance gets no further callbacks, because its
     * listener is now null.
     */
    public void close()
    {
        this.barcodeManagerListener = null;
        try
        {
            this.mVisionMetadata = null;
            mBarcodeDetector.close();
        }
        catch (Exception ex)
        {

        }
        isBusy = false;
        sInstance = null;
    }

    /**
     * Checks run in the order listener, metadata, busy flag, and the detector is called only when
     * all three pass. Only the early-exit and BUSY results are sent during this call; a detection
     * result arrives later through the task's success or failure listener.
     */
    public void tryDecode(byte[] data)
    {
        if (this.barcodeManagerListener == null)
        {
            sendMessage(new BarcodeManagerResult(-1, "Listener is not setup", null));
            return;
        }

        if (this.mVisionMetadata == null)
        {
            sendMessage(new BarcodeManagerResult(-1, "meta data not set up", null));
            return;
        }

        if (!isBusy)
        {
            isBusy = true;

            // The start time is taken before the image is wrapped, so the milliseconds in the
            // progress text, e.g. DECODING (42), cover wrapping the bytes as well as detection.
            Long tsStart = System.currentTimeMillis();
            FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(data, this.mVisionMetadata);
            mBarcodeDetector.detectInImage(image)
                    .addOnSuccessListener(barcodes -> {
                        Long tsEnd = System.currentTimeMillis();

                        if (barcodes != null)
                        {
                            if (barcodes.size() > 0)
                            {
                                // Only the first detected barcode's raw bytes are passed on; any
                                // other barcodes in the same frame are dropped.
                                sendMessage(new BarcodeManagerResult(1, String.format(Locale.getDefault(),"DECODING (%d)", tsEnd - tsStart), null, barcodes.get(0).getRawBytes()));
                            }
                            else
                            {
                                sendMessage(new BarcodeManagerResult(0, String.format(Locale.getDefault(),"NOT DETECTED (%d)", tsEnd - tsStart), null));
                            }
                        }
                        else
                        {
                            sendMessage(new BarcodeManagerResult(0, String.format(Locale.getDefault(),"NULL (%d)", tsEnd - tsStart), null));
                        }
                        isBusy = false;
                    })
                    .addOnFailureListener(e -> {
                        Long tsEnd = System.currentTimeMillis();

                        Log.d(TAG, String.format("ER PROCESSED in %d", tsEnd - tsStart));

                        sendMessage(new BarcodeManagerResult(-1, "NULL", e.getLocalizedMessage()));
                        isBusy = false;
                    });
        }
        else
        {
            sendMessage(new BarcodeManagerResult(2, "BUSY", null));
        }
    }

    private void sendMessage(BarcodeManagerResult result)
    {
        if (this.barcodeManagerListener != null)
        {
            this.barcodeManagerListener.sendMessage(result);
        }
    }

    /**
     * An inner, non-static class, so each result keeps a reference to the manager that built it.
     * The package-private constructors leave creation to this package, and mRawBytes is set only
     * for state 1.
     */
    public class BarcodeManagerResult
    {
        private int mState;
        private String mProgressMessage;
        private String mErrorMessage;
        private byte[] mRawBytes;

        BarcodeManagerResult(int state, String progressMessage, String errorMessage)
        {
            mState = state;
            mProgressMessage = progressMessage;
            mErrorMessage = errorMessage;
        }

        BarcodeManagerResult(int state, String progressMessage, String errorMessage, byte[] rawBytes)
        {
            mState = state;
            mProgressMessage = progressMessage;
            mErrorMessage = errorMessage;
            mRawBytes = rawBytes;
        }

        public String getmErrorMessage()
        {
            return mErrorMessage;
        }

        public String getmProgressMessage()
        {
            return mProgressMessage;
        }

        public int getmState()
        {
            return mState;
        }

        public byte[] getmRawBytes()
        {
            return mRawBytes;
        }
    }

    public interface IBarcodeManager
    {
        void sendMessage(BarcodeManagerResult message);
    }
}
