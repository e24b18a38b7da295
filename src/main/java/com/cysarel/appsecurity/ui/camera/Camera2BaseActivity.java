/*
 * Runs one camera session from surface to frames. onResume opens the camera at once if the
 * TextureView already has its surface, or installs the listener that does so when the surface
 * appears. openCamera picks the lens and sizes and builds the readers. mStateCallback then leads
 * to createPreviewSession, whose onConfigured stores the session and starts the repeating preview.
 * refocus, changeExposure and takePicture share mPreviewRequestBuilder and mCaptureSession and do
 * nothing until that session exists. onPause tears everything down through closeCamera.
 */
package com.cysarel.appsecurity.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.CameraHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.CameraResolution;
import com.cysarel.appsecurity.phone.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the camera screens on android.hardware.camera2. The camera is open while the screen is
 * resumed and mTextureView has its surface; the preview shows there. While mIsInScanMode every
 * frame goes to onNewFrame as NV21 with the quarter turns that make it upright; takePicture hands
 * the JPEG reader to onNewImage, then calls onComplete. The picture size follows the
 * PictureResolution setting, the scan frame size the BarcodeScanQuality setting; flash follows
 * mFlashMode. The camera's callbacks, frames and pictures arrive on the main thread.
 */
public class Camera2BaseActivity extends BaseActivity {
    private static final String TAG = "Camera2BaseActivity";
    /**
     * Preference key under which saveLastGoodScanSetting stores the exposure compensation;
     * openCamera reads it back only in scan mode.
     */
    private static final String PREF_LAST_GOOD_SCAN_EXPOSURE = "LastGoodScanExposure";

    protected AutoFitTextureView mTextureView;
    protected TextView mTxtPreviewSize;
    protected TextView mTxtImageSize;
    protected boolean mIsInScanMode = false;
    protected CameraHelper.FLASH_MODE mFlashMode = CameraHelper.FLASH_MODE.OFF;

    /**
     * The camera callbacks, both reader listeners and the capture calls all run on the main
     * looper, so the fields below are touched from that single thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The lens chooseCamera looks for; flipped only by switchCamera.
     */
    private boolean mFrontFacing = false;
    /**
     * Set by onResume or the surface listener and cleared when the texture is destroyed;
     * restartCamera reopens only while it is set.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mPreviewSurface;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    private ImageReader mFrameReader;
    /**
     * Sensor orientation in degrees, 0 when the camera does not report it.
     */
    private int mSensorOrientation;
    /**
     * Quarter turns passed with every frame to onNewFrame, computed once per openCamera.
     */
    private int mFrameRotation;
    /**
     * Stays null when the camera gives no compensation range; changeExposure then does nothing and
     * onConfigured skips setting compensation.
     */
    private Range<Integer> mExposureRange;
    /**
     * Current compensation step; it starts from the saved value in scan mode and from 0 otherwise.
     */
    private int mExposure;

    /** A frame in NV21; rotation is in quarter turns clockwise (0 to 3). */
    protected void onNewFrame(byte[] data, int width, int height, int rotation) {}

    /** The reader holding the JPEG of a picture. */
    protected void onNewImage(ImageReader reader) {}

    /** After onNewImage. */
    protected void onComplete() {}

    /**
     * The default only logs type and message; the exception is passed for subclasses and is not
     * logged here.
     */
    protected void onCameraError(String type, String message, Exception exception) {
        Log.e(TAG, type + ": " + message);
    }

    /** The exposure compensation changeExposure has set. */
    protected void onExposureChange(int exposure) {}

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
            mSurfaceTexture = texture;
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself; the cleared
            // field keeps restartCamera from reopening onto it.
            mSurfaceTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
        }
    };

    /**
     * onOpened is the second step of opening: the device arrives here asynchronously after
     * manager.openCamera, and only then can the session be built.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // A disconnect closes the device without reporting an error.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
            onCameraError("CameraDevice", "Camera error " + error, null);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // When the surface already exists, for example on resume after a pause, its available
        // callback will not fire again, so the camera is opened directly.
        if (mTextureView.isAvailable()) {
            mSurfaceTexture = mTextureView.getSurfaceTexture();
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // Closing on every pause frees the device and readers; onResume opens them again.
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = chooseCamera(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            mExposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            // A saved exposure may lie outside this camera's range; onConfigured clamps it when
            // applying it.
            mExposure = mIsInScanMode ? getSharedPreferences(AppConstants.SHARED_PREFS_NAME, MODE_PRIVATE)
                    .getInt(PREF_LAST_GOOD_SCAN_EXPOSURE, 0) : 0;
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: back lens with sensor 90 and display ROTATION_0 gives (90 - 0 + 360) % 360
            // / 90 = 1; at ROTATION_90 it gives 0. Front lens with sensor 270 at ROTATION_0 gives
            // 270 / 90 = 3.
            mFrameRotation = (mFrontFacing ? (mSensorOrientation + degrees) % 360
                    : (mSensorOrientation - degrees + 360) % 360) / 90;

            Size picture = choosePictureSize(map.getOutputSizes(ImageFormat.JPEG));
            // In scan mode the preview takes the YUV frame size, so the preview surface and the
            // frame reader share one size; otherwise the preview size is chosen among the
            // SurfaceTexture sizes by comparison with the picture size.
            Size preview = mIsInScanMode ? chooseFrameSize(map.getOutputSizes(ImageFormat.YUV_420_888))
                    : CameraHelper.chooseOptimalSize(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)),
                    picture.getWidth(), picture.getHeight(), false);

            // With at most two images, the reader stops delivering once two images are held open,
            // so onNewImage is expected to acquire and close each picture.
            mImageReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(reader -> {
                onNewImage(reader);
                onComplete();
            }, mHandler);
            if (mIsInScanMode) {
                // The frame reader exists only in scan mode, and createPreviewSession adds it as a
                // target only when it is non-null.
                mFrameReader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.YUV_420_888, 2);
                mFrameReader.setOnImageAvailableListener(this::readFrame, mHandler);
            }

            // The sensor is turned a quarter against the screen, so the preview's sides swap.
            if (mFrameRotation % 2 == 1) {
                mTextureView.setAspectRatio(preview.getHeight(), preview.getWidth());
            } else {
                mTextureView.setAspectRatio(preview.getWidth(), preview.getHeight());
            }
            // The buffer size has to be set before the Surface is made from the texture, so that
            // the camera streams the chosen preview size into it.
            mSurfaceTexture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
            mPreviewSurface = new Surface(mSurfaceTexture);
            showSize(mTxtPreviewSize, preview);
            showSize(mTxtImageSize, picture);

            // The open completes asynchronously through mStateCallback. A missing camera
            // permission raises a SecurityException, which is a RuntimeException, and so reaches
            // onCameraError like the other failures.
            manager.openCamera(cameraId, mStateCallback, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            onCameraError("CameraOpen", e.getLocalizedMessage(), e);
        }
    }

    /**
     * The session is closed before its device and the readers after both; each field is nulled so
     * later calls see the camera as closed and return early.
     */
    private void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mFrameReader != null) {
            mFrameReader.close();
            mFrameReader = null;
        }
    }

    /** Reopens the camera, so that the flash mode and sizes take effect. */
    protected void restartCamera() {
        closeCamera();
        // Without a surface the camera stays closed until openCamera runs again from onResume or
        // the surface listener.
        if (mSurfaceTexture != null) openCamera();
    }

    protected void switchCamera() {
        // If no camera has the wanted lens, chooseCamera falls back to the first camera, so
        // switching may reopen the same one.
        mFrontFacing = !mFrontFacing;
        restartCamera();
    }

    /** Restarts the autofocus scan. */
    protected void refocus() {
        if (mCaptureSession == null) return;
        try {
            // Cancel and then start are sent as two one-shot captures on the current preview
            // request, so any running autofocus scan is dropped before a new one begins.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mHandler);
            // Set back to idle so requests built later from the shared builder, such as the
            // repeating one in updatePreview, carry no trigger.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | RuntimeException e) {
            onCameraError("CameraFocus", e.getLocalizedMessage(), e);
        }
    }

    /** Steps the exposure compensation a quarter of its range up, from the top back to the bottom. */
    protected void changeExposure() {
        if (mCaptureSession == null || mExposureRange == null) return;
        int min = mExposureRange.getLower();
        int max = mExposureRange.getUpper();
        // A camera whose range is a single value has nothing to step through.
        if (min == max) return;
        // Example: range -12 to 12 gives a step of max(1, 24 / 4) = 6, so from 0 the values go 6,
        // 12, then 18 exceeds 12 and wraps to -12, then -6, 0. A range of -2 to 2 steps by 1.
        mExposure += Math.max(1, (max - min) / 4);
        if (mExposure > max) mExposure = min;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposure);
        // The new compensation applies only once updatePreview has replaced the repeating request.
        updatePreview();
        onExposureChange(mExposure);
    }

    /** Keeps the exposure that read the last barcode: the next scan starts with it. */
    protected void saveLastGoodScanSetting() {
        // apply() writes the preference in the background and does not report failure.
        getSharedPreferences(AppConstants.SHARED_PREFS_NAME, MODE_PRIVATE).edit()
                .putInt(PREF_LAST_GOOD_SCAN_EXPOSURE, mExposure).apply();
    }

    /** Takes a picture with the flash mode of the moment. */
    protected void takePicture() {
        // Before the session is configured, a picture request is dropped without any callback.
        if (mCameraDevice == null || mCaptureSession == null) return;
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the JPEG reader is targeted, so the picture reaches onNewImage through the
            // listener set up in openCamera.
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            setFlash(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, CameraHelper.getOrientation(
                    getWindowManager().getDefaultDisplay().getRotation(), mSensorOrientation));
            // A one-shot capture; the repeating preview request keeps running around it.
            mCaptureSession.capture(builder.build(), null, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            onCameraError("CameraPicture", e.getLocalizedMessage(), e);
        }
    }

    private void createPreviewSession() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            // Every surface a request may target must be given when the session is created, so the
            // JPEG reader is included here even though only takePicture targets it.
            List<Surface> outputs = new ArrayList<>(Arrays.asList(mPreviewSurface, mImageReader.getSurface()));
            if (mFrameReader != null) {
                mPreviewRequestBuilder.addTarget(mFrameReader.getSurface());
                outputs.add(mFrameReader.getSurface());
            }
            mCameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // If closeCamera ran while the session was being configured, the device is
                    // null and the late session is ignored.
                    if (mCameraDevice == null) return;
                    mCaptureSession = session;
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    setFlash(mPreviewRequestBuilder);
                    if (mExposureRange != null) {
                        // Example: a saved value of 12 on a camera whose range is -8 to 8 is sent
                        // as 8; mExposure itself is left unchanged.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposureRange.clamp(mExposure));
                    }
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    onCameraError("CameraSession", "The camera could not be configured", null);
                }
            }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            onCameraError("CameraSession", e.getLocalizedMessage(), e);
        }
    }

    private void updatePreview() {
        try {
            // Each call replaces the previous repeating request, so every change to the shared
            // builder needs this call to take effect.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            onCameraError("CameraPreview", e.getLocalizedMessage(), e);
        }
    }

    private void readFrame(ImageReader reader) {
        // Takes the newest frame and drops older ones, so a slow onNewFrame skips frames instead
        // of queuing them; null when no frame is waiting.
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        // Width and height are read before the image is closed in the finally block.
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21;
        try {
            nv21 = CameraHelper.YUV_420_888toNV21(image);
        } finally {
            // Closing in finally returns the buffer to the reader even when the conversion throws;
            // otherwise its two buffers would run out and frames would stop.
            image.close();
        }
        // The subclass gets the converted array, not the image, so it can keep the data after the
        // image is closed.
        onNewFrame(nv21, width, height, mFrameRotation);
    }

    private String chooseCamera(CameraManager manager) throws CameraAccessException {
        int facing = mFrontFacing ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) return id;
        }
        // With no camera at all this index throws, and openCamera's catch reports it.
        return ids[0];
    }

    private void setFlash(CaptureRequest.Builder builder) {
        switch (mFlashMode) {
            case AUTO:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case TORCH:
                // The torch is set together with CONTROL_AE_MODE_ON because camera2 honours
                // FLASH_MODE only when auto-exposure does not control the flash.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            default:
                // OFF and any other mode end here, which turns the flash off explicitly.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    /** The PictureResolution setting when the camera has it, else the nearest decent size. */
    private Size choosePictureSize(Size[] sizes) {
        CameraResolution wanted = SharedPreferenceHelper.getPictureResolution(this);
        for (Size size : sizes) {
            // An exact match of the setting wins before any nearest-size search.
            if (size.getWidth() == wanted.getWidth() && size.getHeight() == wanted.getHeight()) return size;
        }
        return CameraHelper.chooseOptimalSize(Arrays.asList(sizes), wanted.getWidth(), wanted.getHeight(), false);
    }

    /** The largest frame of the screen's shape within the BarcodeScanQuality setting (megapixels). */
    private Size chooseFrameSize(Size[] sizes) {
        float quality = SharedPreferenceHelper.getBarcodeScanQuality(this);
        List<Size> within = new ArrayList<>();
        for (Size size : sizes) {
            // Sizes whose estimated size exceeds the setting are dropped; if none is left, every
            // size is considered.
            if (new CameraResolution(size.getWidth(), size.getHeight()).getEstimatedSize() <= quality) within.add(size);
        }
        if (within.isEmpty()) within.addAll(Arrays.asList(sizes));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen's pixel size is the target; the last argument differs from the other two
        // chooseOptimalSize calls.
        return CameraHelper.chooseOptimalSize(within, metrics.widthPixels, metrics.heightPixels, true);
    }

    private void showSize(TextView view, Size size) {
        // Missing labels are allowed: a null view is skipped.
        if (view != null) view.setText(new CameraResolution(size.getWidth(), size.getHeight()).toString());
    }
}
