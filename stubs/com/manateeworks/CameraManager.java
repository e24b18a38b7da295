// Stand-in for the com.manateeworks camera manager (CameraManager), over android.hardware.Camera.
package com.manateeworks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back (or, with USE_FRONT_CAMERA, the front) camera on a preview surface. Once the
 * preview runs, every preview frame goes to the handler last given to requestPreviewFrame as a
 * message (obj: the NV21 frame, whose first width*height bytes are its grey levels; arg1 width;
 * arg2 height). Autofocus answers its handler REFOCUSING_DELAY ms after each focus. Zoom is in
 * percent (100 = none), from the camera's zoom ratios.
 */
public final class CameraManager {
    public static boolean USE_FRONT_CAMERA = false;
    public static int REFOCUSING_DELAY = 3000;

    private static int sDesiredWidth = 1280;
    private static int sDesiredHeight = 720;
    private static CameraManager sInstance;

    public Camera camera;

    private Context mContext;
    private boolean mPreviewing;
    private Handler mPreviewHandler;
    private int mPreviewMessage;

    private CameraManager() {}

    public static void init(Context context) {
        if (sInstance == null) sInstance = new CameraManager();
        sInstance.mContext = context.getApplicationContext();
    }

    public static CameraManager get() {
        return sInstance;
    }

    public static void setDesiredPreviewSize(int width, int height) {
        sDesiredWidth = width;
        sDesiredHeight = height;
    }

    private static int facing() {
        return USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private static int cameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing()) return id;
        }
        return 0;
    }

    public void openDriver(SurfaceHolder holder, boolean portrait) throws IOException {
        if (camera == null) {
            camera = Camera.open(cameraId());
            if (camera == null) throw new IOException("Camera can't be opened");
        }
        camera.setPreviewDisplay(holder);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - sDesiredWidth * sDesiredHeight)
                        < Math.abs(best.width * best.height - sDesiredWidth * sDesiredHeight)) {
                    best = size;
                }
            }
        }
        if (best != null) parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        setCameraDisplayOrientation(facing(), camera, portrait);
    }

    public void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            if (mPreviewing) camera.stopPreview();
            camera.release();
            camera = null;
        }
        mPreviewing = false;
    }

    public void startPreview() {
        if (camera != null && !mPreviewing) {
            camera.startPreview();
            mPreviewing = true;
            if (mPreviewHandler != null) camera.setPreviewCallback(mFrameCallback);
        }
    }

    public void stopPreview() {
        if (camera != null && mPreviewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        mPreviewing = false;
    }

    private final Camera.PreviewCallback mFrameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera previewCamera) {
            Handler handler = mPreviewHandler;
            if (handler == null || camera == null) return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            handler.obtainMessage(mPreviewMessage, size.width, size.height, data).sendToTarget();
        }
    };

    public void requestPreviewFrame(Handler handler, int message) {
        mPreviewHandler = handler;
        mPreviewMessage = message;
        if (camera != null && mPreviewing) camera.setPreviewCallback(mFrameCallback);
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && mPreviewing) {
            camera.autoFocus((success, focusedCamera) -> handler.sendEmptyMessageDelayed(message, REFOCUSING_DELAY));
        }
    }

    /** The preview size, or null while no camera is open. */
    public Point getCurrentResolution() {
        if (camera == null) return null;
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size == null ? null : new Point(size.width, size.height);
    }

    public int getMaxZoom() {
        if (camera == null) return 100;
        Camera.Parameters parameters = camera.getParameters();
        List<Integer> ratios = parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
        return ratios == null || ratios.isEmpty() ? 100 : ratios.get(ratios.size() - 1);
    }

    /** Picks the largest zoom ratio not above the percentage. */
    public void setZoom(int percent) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported() || parameters.getZoomRatios() == null) return;
        List<Integer> ratios = parameters.getZoomRatios();
        int index = 0;
        for (int i = 0; i < ratios.size(); i++) {
            if (ratios.get(i) <= percent) index = i;
        }
        parameters.setZoom(index);
        camera.setParameters(parameters);
    }

    public boolean isTorchAvailable() {
        if (camera == null) return false;
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void setTorch(boolean on) {
        if (!isTorchAvailable()) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /** Turns the preview to match the display's rotation and the camera's mounting. */
    public void setCameraDisplayOrientation(int cameraFacing, Camera targetCamera, boolean portrait) {
        if (targetCamera == null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId(), info);
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        targetCamera.setDisplayOrientation(result);
    }

    /** The grey levels of a frame (its first width*height bytes) as a bitmap. */
    public Bitmap renderCroppedGreyscaleBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = data[i] & 0xff;
            pixels[i] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
