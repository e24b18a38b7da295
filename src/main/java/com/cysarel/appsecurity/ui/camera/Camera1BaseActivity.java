/*
 * Opens the camera on resume and releases it on pause. Each open recomputes the rotation, sizes,
 * focus and flash and reattaches the preview. The preview surface is created once and kept, and
 * startPreview runs only when both the camera is open and the surface exists, so whichever of the
 * two arrives last starts the picture. Subclasses act through the protected hooks, and call
 * restartCamera to apply changed settings.
 */
package com.cysarel.appsecurity.ui.camera;

import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysarel.appsecurity.helper.Camera1Helper;
import com.cysarel.appsecurity.helper.CameraHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.CameraResolution;
import com.cysarel.appsecurity.phone.BaseActivity;

import java.io.IOException;
import java.util.List;

/**
 * Base of the camera screens on android.hardware.Camera. The camera is open while the screen is
 * resumed; its preview shows in mPreviewFrame. While mIsInScanMode every preview frame (NV21) goes
 * to onNewFrame with the quarter turns that make it upright; takePicture hands the JPEG to
 * onNewImage, then calls onComplete. The picture size follows the PictureResolution setting, the
 * scan preview size the BarcodeScanQuality setting; flash follows mFlashMode.
 */
public class Camera1BaseActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "Camera1BaseActivity";

    public enum CameraFacing { BACK, FRONT }

    /**
     * Read only when the camera opens; a change takes effect through switchCamera or
     * restartCamera.
     */
    protected CameraFacing mCameraFacing = CameraFacing.BACK;
    /**
     * Read when the camera opens: it picks the preview size and decides whether frames reach
     * onNewFrame.
     */
    protected boolean mIsInScanMode = false;
    /**
     * Applied at each open and again before each picture.
     */
    protected CameraHelper.FLASH_MODE mFlashMode = CameraHelper.FLASH_MODE.OFF;
    protected FrameLayout mPreviewFrame;
    protected TextView mPreviewSize;
    protected TextView mImageSize;

    private Camera mCamera;
    private SurfaceView mSurfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview waits for it.
     */
    private boolean mSurfaceReady = false;
    /**
     * Quarter turns from the sensor to upright, set at each open and passed along with each frame.
     */
    private int mFrameRotation = 0;

    /** A preview frame in NV21; rotation is in quarter turns clockwise (0 to 3). */
    protected void onNewFrame(byte[] data, int width, int height, int rotation) {}

    /** The JPEG of a picture; size is its byte count. */
    protected void onNewImage(byte[] imageData, int size) {}

    /** After onNewImage: the preview, which stops for a picture, starts again. */
    protected void onComplete() {
        // The camera stops its preview when it takes a picture, and this restarts it. An override
        // that skips super leaves the preview frozen.
        startPreview();
    }

    protected void onCameraError(String type, String message, Exception exception) {
        Log.e(TAG, type + ": " + message);
    }

    /** The exposure compensation changeExposure has set. */
    protected void onExposureChange(int exposure) {}

    @Override
    protected void onResume() {
        super.onResume();
        // Opened on resume, so the camera is held only while the screen is in front.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause, so other apps can open the camera.
        stopCamera();
        super.onPause();
    }

    /** Opens the camera of mCameraFacing, unless one is open. */
    protected void openCamera() {
        // This guard means a second call keeps the open camera with its current settings.
        if (mCamera != null) return;
        try {
            int cameraId = findCameraId();
            mCamera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The display rotation in degrees: 0, 90, 180 or 270.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // The display angle is added for a front camera and subtracted for a back one. For
            // example, a back sensor at 90 with the screen turned 90 gives (90 - 90 + 360) % 360 =
            // 0, and a front sensor at 270 with that screen gives (270 + 90) % 360 = 0.
            int rotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
            mFrameRotation = rotation / 90;
            // The front preview is mirrored, hence 360 - rotation; for example, a rotation of 90
            // gives 270.
            mCamera.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);

            Camera.Parameters parameters = mCamera.getParameters();
            // The picture size is chosen first because the preview outside scan mode takes its
            // shape.
            final Camera.Size picture = choosePictureSize(parameters);
            final Camera.Size preview = choosePreviewSize(parameters, picture);
            parameters.setPictureSize(picture.width, picture.height);
            parameters.setPreviewSize(preview.width, preview.height);
            // setRotation makes the JPEG come out upright.
            parameters.setRotation(rotation);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is preferred, then auto, which refocus triggers; a camera
            // with neither keeps its default.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // setFlash leaves the flash mode unset when the camera does not support it.
            setFlash(parameters);
            mCamera.setParameters(parameters);

            showSize(mPreviewSize, preview);
            showSize(mImageSize, picture);
            if (mIsInScanMode) {
                // The lambda captures the preview size chosen here; frames come in NV21, the
                // default preview format.
                mCamera.setPreviewCallback((data, camera) -> onNewFrame(data, preview.width, preview.height, mFrameRotation));
            }
            attachPreview();
        } catch (RuntimeException e) {
            // A failure halfway through releases whatever was opened before the error is reported.
            stopCamera();
            onCameraError("CameraOpen", e.getLocalizedMessage(), e);
        }
    }

    protected void stopCamera() {
        if (mCamera == null) return;
        // The callback is removed before release, so no frame arrives for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        // Nulled so that openCamera opens again; the surface view stays in the frame.
        mCamera = null;
    }

    /** Reopens the camera, so that the flash mode and sizes take effect. */
    protected void restartCamera() {
        stopCamera();
        openCamera();
    }

    protected void switchCamera() {
        // Flipping the field alone does nothing until the camera reopens.
        mCameraFacing = (mCameraFacing == CameraFacing.BACK) ? CameraFacing.FRONT : CameraFacing.BACK;
        restartCamera();
    }

    protected void refocus() {
        if (mCamera == null) return;
        try {
            // Any focus in progress is cancelled before a new one starts, and the result is
            // ignored.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus((success, camera) -> { });
        } catch (RuntimeException e) {
            onCameraError("CameraFocus", e.getLocalizedMessage(), e);
        }
    }

    /** Steps the exposure compensation a quarter of its range up, from the top back to the bottom. */
    protected void changeExposure() {
        if (mCamera == null) return;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            int min = parameters.getMinExposureCompensation();
            int max = parameters.getMaxExposureCompensation();
            // A camera without exposure compensation reports min equal to max, and nothing
            // changes.
            if (min == max) return;
            // Steps by a quarter of the range, at least 1, and wraps to min past max. For example,
            // with min -12 and max 12 the step is 6, so the values go 0, 6, 12, then -12.
            int exposure = parameters.getExposureCompensation() + Math.max(1, (max - min) / 4);
            if (exposure > max) exposure = min;
            parameters.setExposureCompensation(exposure);
            mCamera.setParameters(parameters);
            onExposureChange(exposure);
        } catch (RuntimeException e) {
            onCameraError("CameraExposure", e.getLocalizedMessage(), e);
        }
    }

    /** Takes a picture with the flash mode of the moment. */
    protected void takePicture() {
        if (mCamera == null) return;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // Flash is set again so that a mode changed since the camera opened applies to this
            // picture.
            setFlash(parameters);
            mCamera.setParameters(parameters);
            mCamera.takePicture(null, null, (data, camera) -> {
                // A null JPEG is passed on with size 0, and onComplete still runs.
                onNewImage(data, data == null ? 0 : data.length);
                onComplete();
            });
        } catch (RuntimeException e) {
            onCameraError("CameraPicture", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the first camera with the wanted facing, or camera 0 when there is none.
     */
    private int findCameraId() {
        int facing = (mCameraFacing == CameraFacing.FRONT)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return 0;
    }

    /** The PictureResolution setting when the camera has it, else the nearest decent size. */
    private Camera.Size choosePictureSize(Camera.Parameters parameters) {
        CameraResolution wanted = SharedPreferenceHelper.getPictureResolution(this);
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        for (Camera.Size size : sizes) {
            // An exact match with the setting wins; otherwise Camera1Helper chooses from the
            // supported list.
            if (size.width == wanted.getWidth() && size.height == wanted.getHeight()) return size;
        }
        return Camera1Helper.chooseOptimalSize(sizes, wanted.getWidth(), wanted.getHeight(), false, this);
    }

    /** Scanning: the largest size of the screen's shape within BarcodeScanQuality; else the picture's shape. */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters, Camera.Size picture) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (mIsInScanMode) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // In scan mode the target is the screen's size in pixels.
            return Camera1Helper.chooseOptimalSize(sizes, metrics.widthPixels, metrics.heightPixels, true, this);
        }
        return Camera1Helper.chooseOptimalSize(sizes, picture.width, picture.height, false, this);
    }

    private void setFlash(Camera.Parameters parameters) {
        String mode;
        // Any mode other than TORCH or AUTO maps to off.
        switch (mFlashMode) {
            case TORCH: mode = Camera.Parameters.FLASH_MODE_TORCH; break;
            case AUTO: mode = Camera.Parameters.FLASH_MODE_AUTO; break;
            default: mode = Camera.Parameters.FLASH_MODE_OFF; break;
        }
        // A camera without a flash (most front cameras) lists no flash modes.
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) parameters.setFlashMode(mode);
    }

    private void showSize(TextView view, Camera.Size size) {
        // The size labels are optional, and a subclass may leave them null.
        if (view != null) view.setText(new CameraResolution(size.width, size.height).toString());
    }

    private void attachPreview() {
        // The surface view is created once and kept across pauses; a reopened camera only restarts
        // its preview on it.
        if (mSurfaceView == null && mPreviewFrame != null) {
            mSurfaceView = new SurfaceView(this);
            mSurfaceView.getHolder().addCallback(this);
            mPreviewFrame.addView(mSurfaceView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // On the first attach the surface is not ready yet, so this returns and surfaceCreated
        // starts the preview later.
        startPreview();
    }

    private void startPreview() {
        // Called from both the camera open and surfaceCreated; only the later of the two gets past
        // this check.
        if (mCamera == null || !mSurfaceReady) return;
        try {
            // The display is set on each start because a newly opened camera is not yet tied to
            // the surface.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            onCameraError("CameraPreview", e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mSurfaceReady = false;
        // The preview is stopped before the surface goes away, while the camera stays open until
        // onPause.
        if (mCamera != null) mCamera.stopPreview();
    }
}
