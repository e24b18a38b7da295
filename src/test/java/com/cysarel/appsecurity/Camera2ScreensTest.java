/*
 * Robolectric tests for the camera2 photo and barcode screens. Two fake cameras are registered,
 * and each screen's TextureView is given a surface until a capture session exists. The test then
 * posts to the screen's ImageReader, and ShadowFedImage makes the resulting image return the
 * planes the test built. Photo tests check the bytes written to CharlieTempImages and the result
 * extras. Scan tests build an NV21 frame from a barcode, split it into Y, U and V planes with a
 * chosen Y row stride, and feed up to three frames until the screen finishes.
 */
package com.cysarel.appsecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.cysarel.appsecurity.helper.BarcodeManager;
import com.cysarel.appsecurity.model.BarcodeResultCharlieQrCode;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;
import com.cysarel.appsecurity.model.BarcodeResultVehicleLicense;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's camera2 opens the device and configures the session, but its capture requests
 * produce nothing and its images have no pixel planes: the test plays the sensor's part by posting
 * an image to the screen's reader, whose planes ShadowFedImage hands out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ScreensTest.ShadowFedImage.class)
public class Camera2ScreensTest {

    /** An image of an ImageReader whose planes are what the test last fed. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowFedImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Static and shared by every image, so deliver sets it just before each post; whatever
         * image the screen acquires returns these planes.
         */
        static Image.Plane[] sPlanes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return sPlanes;
        }
    }

    /**
     * Each getBuffer call wraps the array again, so every read starts at position zero over the
     * whole array.
     */
    private static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }

    @Before
    public void setUp() {
        AppHost.startSecurityService();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // A back camera with sensor orientation 90 and a front camera with orientation 270, giving
        // the screens two cameras to choose between.
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    @After
    public void tearDown() {
        BarcodeManager.getInstance().close();
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        // Every stream is 640x480, matching the size of the frames the scan helper builds.
        Size size = new Size(640, 480);
        // The map takes the camera's own formats: a JPEG stream is a BLOB (0x21).
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size).build());
        return characteristics;
    }

    /** Starts the screen and gives its TextureView a surface, as the window would. */
    private static <T extends Activity> T start(Class<T> type, Intent intent, int textureViewId) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TextureView view = activity.findViewById(textureViewId);
        // Robolectric gives the view no window surface, so the listener is called directly; this
        // is what makes the screen open the camera and configure its session.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        ShadowLooper.idleMainLooper();
        // The screen must have a capture session before anything is delivered to its readers.
        assertNotNull(ReflectionHelpers.getField(activity, "mCaptureSession"));
        return activity;
    }

    /** The sensor fills the screen's reader (field name) with one image of these planes. */
    private static void deliver(Activity activity, String reader, Image.Plane... planes) {
        ShadowFedImage.sPlanes = planes;
        // reader is a field name, such as mImageReader for photos or mFrameReader for scan frames.
        Surface surface = ((ImageReader) ReflectionHelpers.getField(activity, reader)).getSurface();
        // Posting a frame to the reader's surface makes the reader report an available image,
        // whose planes are those set above.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void photoIsSavedToTempImagesAndReturned() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Camera2CaptureActivity.class)
                .putExtra("CameraResultFileName", "1800.jpg");
        Camera2CaptureActivity activity = start(Camera2CaptureActivity.class, intent, R.id.cameraView);
        activity.findViewById(R.id.camera2_take_picture).performClick();
        // JPEG start and end markers around three bytes; the screen is expected to write these
        // bytes unchanged.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // A JPEG arrives as one plane, so the strides do not matter here.
        deliver(activity, "mImageReader", plane(jpeg, 0, 0));

        File file = new File(activity.getFilesDir(), "CharlieTempImages/1800.jpg");
        assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
        // As with camera1, the code stays RESULT_CANCELED and success is carried by CameraResult.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("CameraResult", false));
        assertEquals("1800.jpg", shadowOf(activity).getResultIntent().getStringExtra("CameraResultFileName"));
    }

    @Test
    public void photoThatCannotBeSavedIsReturnedAsFailed() {
        // A folder stands where the photo's file would go: writing it fails.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "CharlieTempImages/1801.jpg").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Camera2CaptureActivity.class)
                .putExtra("CameraResultFileName", "1801.jpg");
        Camera2CaptureActivity activity = start(Camera2CaptureActivity.class, intent, R.id.cameraView);
        activity.findViewById(R.id.camera2_take_picture).performClick();
        deliver(activity, "mImageReader", plane(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, 0, 0));

        assertTrue(activity.isFinishing());
        // The default passed is true, so reading false proves the screen set CameraResult to
        // false.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("CameraResult", true));
    }

    /** rowStride: the Y plane's bytes per row (past 640 the rows are padded, all but the last). */
    private static Intent scan(String type, BarcodeFormat format, String text, int rowStride) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeCapture2Activity.class)
                .putExtra("BarcodeType", type).putExtra("Complex", "complex-1");
        BarcodeCapture2Activity activity = start(BarcodeCapture2Activity.class, intent, R.id.Barcode2_cameraView);
        BitMatrix barcode = CameraFeed.barcode(format, text);
        // NV21 holds 640*480 luma bytes followed by interleaved chroma bytes.
        byte[] nv21 = CameraFeed.nv21(barcode, 640, 480);
        // 479 rows at rowStride plus a last row of only 640 bytes; for a stride of 704 that is
        // 704*479+640 = 337856 bytes.
        byte[] y = new byte[rowStride * 479 + 640];
        // Each 640-byte luma row is copied to the start of its stride, leaving any padding zero.
        for (int row = 0; row < 480; row++) System.arraycopy(nv21, row * 640, y, row * rowStride, 640);
        // The chroma tail becomes both chroma planes, with pixel stride 2 and 640 bytes per row,
        // that is 320 interleaved pairs.
        byte[] u = Arrays.copyOfRange(nv21, 640 * 480, nv21.length);
        byte[] v = u.clone();
        for (int frame = 0; frame < 3 && !activity.isFinishing(); frame++) {
            deliver(activity, "mFrameReader", plane(y, rowStride, 1), plane(u, 640, 2), plane(v, 640, 2));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Closed before returning, because the next scan call opens a new scanner screen.
        BarcodeManager.getInstance().close();
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void idCardDiscAndQrCodeAreScanned() {
        // Each scan call builds its own screen, so the four scans below run one after another in
        // one test.
        BarcodeResultDriverLicense id = scan("driver", BarcodeFormat.PDF_417, Camera1ScreensTest.ID_CARD, 640).getParcelableExtra("BarcodeResult");
        assertEquals("JOHN SMITH", id.getVisitor().getName());
        assertEquals("8001015009087", id.getVisitor().getIdNumber());

        BarcodeResultVehicleLicense disc = scan("vehicle", BarcodeFormat.PDF_417, Camera1ScreensTest.DISC, 640).getParcelableExtra("BarcodeResult");
        assertEquals("BBC123GP", disc.getVehicle().getRegistration());

        BarcodeResultCharlieQrCode qr = scan("charlieQrCode", BarcodeFormat.QR_CODE, Camera1ScreensTest.QR, 640).getParcelableExtra("BarcodeResult");
        assertEquals("pa-7", qr.getQrCode().getPreapprovalId());
        BarcodeResultCharlieQrCode quick = scan("charlieQrCodeQuick", BarcodeFormat.QR_CODE, Camera1ScreensTest.QR, 640).getParcelableExtra("BarcodeResult");
        assertEquals("pa-7", quick.getQrCode().getPreapprovalId());
    }

    @Test
    public void aFrameWithPaddedRowsIsScanned() {
        // A stride of 704 puts 64 padding bytes after each of the first 479 rows, and the screen
        // must skip them to decode.
        BarcodeResultCharlieQrCode qr = scan("charlieQrCode", BarcodeFormat.QR_CODE, Camera1ScreensTest.QR, 704).getParcelableExtra("BarcodeResult");
        assertEquals("pa-7", qr.getQrCode().getPreapprovalId());
    }
}
