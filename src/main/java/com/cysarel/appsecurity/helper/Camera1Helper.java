/*
 * Picks preview and picture sizes for the legacy android.hardware.Camera API and decodes JPEG
 * bytes into bitmaps turned upright from their EXIF orientation. The private matchers first
 * normalize both sizes so the longer side counts as width, which lets a portrait request match
 * landscape camera sizes. When nothing qualifies, the selectors fall back to the first size in the
 * list, or, in generateValidPreviewSize, to null. The two-argument chooseOptimalSize passes its
 * filtered list to getMaxSizeUpTo2M or getADecentMinSize, which weigh sizes by CameraResolution's
 * estimate. The bitmap path reads the orientation, optionally downsamples with computeSampleSize,
 * then rotates and mirrors; an async overload runs this off the calling thread and posts the
 * result back.
 */
package com.cysarel.appsecurity.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.exifinterface.media.ExifInterface;

import com.cysarel.appsecurity.model.CameraResolution;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Camera1Helper {

    /**
     * The matchers compare this tolerance against short/long ratios, while
     * generateValidPreviewSize compares it against raw width/height ratios.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.07f;

    /** Threshold for aspect ratio distortion. */
    private static final double MAX_ASPECT_DISTORTION = 0.15;

    /**
     * True only when the candidate is at least as large on both normalized sides and its
     * short/long ratio is within 0.07 of the target's. E.g. target 720x1280 against 1920x1080:
     * 1920 ≥ 1280 and 1080 ≥ 720, both ratios are 0.5625, so it matches.
     */
    private static boolean isSizeAndARMatch(final int w0, final int h0, final int w, final int h) {
        final int width0 = (w0 > h0) ? w0 : h0;
        final int height0 = (w0 > h0) ? h0 : w0;
        final int width = (w > h) ? w : h;
        final int height = (w > h) ? h : w;
        if (width < width0 || height < height0)
            return false;
        final float ar0 = (float)height0 / width0;
        final float ar = (float)height / width;
        return Math.abs(ar - ar0) <= ASPECT_RATIO_TOLERANCE;
    }

    /**
     * Holds a preview size together with a picture size of near-equal width/height ratio, as built
     * by generateValidPreviewSize.
     */
    static public class SizePair {
        private Camera.Size mPreview;
        private Camera.Size mPicture;

        public SizePair(Camera.Size previewSize, Camera.Size pictureSize) {
            mPreview = previewSize;
            mPicture = pictureSize;
        }

        public Camera.Size previewSize() { return  mPreview; }
        public Camera.Size pictureSize() { return mPicture; }

    }

    /**
     * Returns the pair whose preview short/long ratio is closest to displayWidth/displayHeight, or
     * null if none comes within 0.15. The preview ratio is never above 1, so the display should be
     * given short side first. With 1080x1920 the target is 0.5625 and a 1920x1080 preview matches
     * exactly; with 1920x1080 the target is 1.78 and no preview can come within 0.15.
     */
    public static  SizePair generateValidPreviewSize(Camera camera, int displayWidth, int displayHeight)
    {

        Camera.Parameters parameters = camera.getParameters();

        double aspectRatio;
        double tolerance = MAX_ASPECT_DISTORTION;

        aspectRatio = (double) displayWidth / displayHeight;

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        SizePair result = null;

        for(Camera.Size size : supportedPreviewSizes)
        {
            float ar = (float)size.width/size.height;
            for (Camera.Size pictureSize : supportedPictureSizes)
            {
                float pictureAR = (float)pictureSize.width/pictureSize.height;



                // Raw width/height ratios are compared, so a preview size and a picture size must
                // share orientation to pair. The break keeps only the first matching picture size
                // in list order, even if a later one fits better.
                if (Math.abs(ar - pictureAR) < ASPECT_RATIO_TOLERANCE)
                {
                    SizePair pair = new SizePair(size, pictureSize);
                    boolean isPortraitMode = (size.width < size.height);

                    int verticalRatio = isPortraitMode ? size.width : size.height;
                    int horizontalRatio = isPortraitMode ? size.height : size.width;

                    double newRatio = ((double) verticalRatio/horizontalRatio);
                    double difference = Math.abs(newRatio - aspectRatio);

                    // Because the comparison is strict and the tolerance shrinks, an equally close
                    // later pair never replaces an earlier one.
                    if (difference < tolerance)
                    {
                        result = pair;
                        tolerance = difference;
                    }

                    break;
                }

            }
        }
        return result;
    }


    /**
     * The ratio-only form of isSizeAndARMatch: a larger or smaller size passes if its normalized
     * ratio is within 0.07, e.g. 640x360 matches 1920x1080. The gap is logged on every call.
     */
    private static boolean isARMatch(final int w0, final int h0, final int w, final int h) {



        final int width0 = (w0 > h0) ? w0 : h0;
        final int height0 = (w0 > h0) ? h0 : w0;
        final int width = (w > h) ? w : h;
        final int height = (w > h) ? h : w;

        final float ar0 = (float)height0 / width0;
        final float ar = (float)height / width;

        Log.d("isARMatch", String.valueOf(Math.abs(ar - ar0)));
        return Math.abs(ar - ar0) <= ASPECT_RATIO_TOLERANCE;
    }

    /**
     * Passes when the normalized long sides or the normalized short sides are equal, whatever the
     * ratio, e.g. 1920x1200 against 1920x1080.
     */
    private static boolean isHorWMatch(final int w0, final int h0, final int w, final int h) {

        final int width0 = (w0 > h0) ? w0 : h0;
        final int height0 = (w0 > h0) ? h0 : w0;
        final int width = (w > h) ? w : h;
        final int height = (w > h) ? h : w;

        return ((width0 == width) || (height0 == height));
    }

    /**
     * Narrows the choices by ratio, and only when that leaves nothing, by a shared side.
     * preferSize then takes the largest survivor under the quality limit; otherwise
     * getADecentMinSize takes a small usable one and may reach back into the full list. With no
     * survivors the first choice is returned, so choices must not be empty.
     */
    public static Camera.Size chooseOptimalSize(List<Camera.Size> choices, int cameraWidth, int cameraHeight, boolean preferSize, Context context) {

        List<Camera.Size> supportedSizes = new ArrayList<>();

        for (Camera.Size option : choices) {
            if (isARMatch(cameraWidth, cameraHeight, option.width, option.height))
                supportedSizes.add(option);
        }
        if (supportedSizes.size() == 0)
        {
            for (Camera.Size option : choices) {
                if (isHorWMatch(cameraWidth, cameraHeight, option.width, option.height))
                {
                    supportedSizes.add(option);
                }
            }
        }

        if (supportedSizes.size() > 0)
        {
            if (preferSize) return getMaxSizeUpTo2M(supportedSizes, context);
            else return getADecentMinSize(choices, supportedSizes);
        }
        else return choices.get(0);
    }

    /**
     * Starts from the smallest-area option. If its estimate is at most 0.4, it takes the smallest
     * size in allSizes whose estimate is above 0.4 and at most 1.5, keeping the small one if none
     * is. Any exception returns the first option.
     */
    public static Camera.Size getADecentMinSize(List<Camera.Size> allSizes, List<Camera.Size> options)
    {
        Camera.Size lowest = null;
        try
        {
            lowest = Collections.min(options, new CompareSizesByArea());
            CameraResolution res = new CameraResolution(lowest.width, lowest.height);

            if (res.getEstimatedSize() <= 0.4)
            {
                Log.e("getADecentMinSize", String.format("Too small size found %d x %d", lowest.width, lowest.height));
                // Sorting reorders the caller's list in place. Ascending order plus the found flag
                // make the first in-range size the one chosen; later sizes are visited but
                // ignored.
                Collections.sort(allSizes, new CompareSizesByArea());

                boolean found = false;
                for (Camera.Size option : allSizes)
                {
                    if (!found)
                    {
                        CameraResolution res1 = new CameraResolution(option.width, option.height);
                        if (res1.getEstimatedSize() > 0.4 &&
                                res1.getEstimatedSize() <= 1.5)
                        {
                            Log.e("getADecentMinSize", String.format("Found size %d x %d", option.width, option.height));
                            lowest = option;
                            found = true;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("getADecentMinSize", Objects.requireNonNull(ex.getLocalizedMessage()));
            return options.get(0);
        }

        return lowest;
    }

    /**
     * Keeps the options whose estimate does not exceed
     * SharedPreferenceHelper.getBarcodeScanQuality, takes their maximum under
     * CameraHelper.CompareResolutionsByArea, then maps it back to a Camera.Size. If none is under
     * the limit, none maps back, or anything throws, the first option is returned.
     */
    public static Camera.Size getMaxSizeUpTo2M(List<Camera.Size> options, Context context)
    {
        try
        {
            List<CameraResolution> filteredList = new ArrayList<>();
            for (Camera.Size option : options)
            {
                CameraResolution res = new CameraResolution(option.width, option.height);
                if (res.getEstimatedSize() <= SharedPreferenceHelper.getBarcodeScanQuality(context))
                    filteredList.add(res);
            }

            if (filteredList.size() > 0)
            {
                CameraResolution largest = Collections.max(filteredList, new CameraHelper.CompareResolutionsByArea());
                Camera.Size resultSize = null;
                for (Camera.Size option : options)
                {
                    // Sizes are matched on exact width and height; if several entries are equal,
                    // the last one wins.
                    if (option.height == largest.getHeight() && option.width == largest.getWidth())
                        resultSize = option;
                }

                if (resultSize == null)
                    resultSize = options.get(0);

                return resultSize;
            }
            else return options.get(0);
        }
        catch (Exception ex)
        {
            Log.e("getMaxSizeUpTo2M", ex.getLocalizedMessage());
            return options.get(0);
        }
    }


    /**
     * Keeps sizes within maxWidth by maxHeight whose shape matches aspectRatio in integer math. It
     * then prefers the smallest that covers the view on both sides, else the largest that does
     * not, else the first choice. Truncating division lets near-ratio sizes pass: for 16x9,
     * 1366*9/16 = 768, so 1366x768 is kept. View sides are compared without normalizing, so pass
     * them in the camera's orientation.
     */
    public static Camera.Size chooseOptimalSize(List<Camera.Size> choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Camera.Size aspectRatio) {

        List<Camera.Size> bigEnough = new ArrayList<>();
        List<Camera.Size> notBigEnough = new ArrayList<>();

        int w = aspectRatio.width;
        int h = aspectRatio.height;

        for (Camera.Size option : choices) {

            if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= textureViewWidth &&
                        option.height >= textureViewHeight) {
                    bigEnough.add(option);
                }
                else {
                    notBigEnough.add(option);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            return choices.get(0);
        }
    }

    /**
     * Widens to long before multiplying so large sizes cannot overflow int, and signum reduces the
     * difference to -1, 0 or 1.
     */
    public static class CompareSizesByArea implements Comparator<Camera.Size> {


        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {

            return Long.signum((long) lhs.width * lhs.height -
                    (long) rhs.width * rhs.height);
        }
    }

    public interface BitmapCallback {
        @UiThread
        void onBitmapReady(Bitmap bitmap);
    }

    @WorkerThread
    public static void decodeBitmap(@NonNull final byte[] source) {
        decodeBitmap(source, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static void decodeBitmap(@NonNull final byte[] source, @NonNull final BitmapCallback callback) {
        decodeBitmap(source, Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. Decoding runs on AsyncTask's shared serial executor,
     * and the callback is posted back to that Looper.
     */
    public static void decodeBitmap(
            @NonNull final byte[] source,
            final int maxWidth, final int maxHeight,
            @NonNull final BitmapCallback callback) {

        final Handler ui = new Handler();

        AsyncTask.execute(new Runnable() {
            @Override public void run() {

                final Bitmap bitmap = Camera1Helper.decodeBitmap(source, maxWidth, maxHeight);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapReady(bitmap); // Return on UI thread
                    }
                });
            }
        });
    }

    /**
     * Returns the image upright per its EXIF orientation tag, downsampled when any limit is given.
     * A failure reading EXIF is logged and treated as normal orientation.
     */
    @WorkerThread
    @NonNull
    public static Bitmap decodeBitmap(
            @NonNull final byte[] source,
            final int maxWidth,
            final int maxHeight) {

        // Non-positive limits mean no limit
        final int specWidth = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE;
        final int specHeight = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE;

        // Get orientation value we need to apply to the resulting image
        int rotation = 0;
        boolean flip = false;
        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(source);
            ExifInterface exif = new ExifInterface(inputStream);
            switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotation = 270; break;
            }
            // The tag is read again to set the mirror flag. Each mirrored orientation is a
            // rotation from above plus a horizontal flip, so FLIP_VERTICAL becomes 180 degrees
            // plus a mirror and FLIP_HORIZONTAL a mirror alone.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    flip = true; break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) try { inputStream.close(); } catch (Exception ignored) {}
        }

        // Decode bitmap at inSampleSize. Receives orientation.
        Bitmap bitmap = null;
        // Bounds are read without allocating pixels. Width and height are swapped for 90 and 270
        // degrees so the limits apply to the upright image: a 4000x3000 frame rotated 90 is
        // measured as 3000 wide and 4000 high.
        if (specWidth < Integer.MAX_VALUE || specHeight < Integer.MAX_VALUE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, options);
            int height = rotation % 180 != 0 ? options.outWidth : options.outHeight;
            int width = rotation % 180 != 0 ? options.outHeight : options.outWidth;
            options.inSampleSize = computeSampleSize(width, height, specWidth, specHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        } else {
            bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        }

        // Rotate the bitmap, then mirror it for the flipped orientations
        if (rotation != 0 || flip) {
            final Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            if (flip) {
                // The mirror is applied after the rotation, so it flips the already rotated image
                // left to right.
                matrix.postScale(-1, 1);
            }
            final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap may hand back the source itself for an identity matrix
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }

        // Bitmap is ready
        return bitmap;
    }

    /**
     * Doubles until both scaled sides are below the limit, e.g. 4000x3000 into 1000x1000 gives 8
     * (4000/4 = 1000 is not below 1000). Result is a power of two as BitmapFactory expects.
     */
    private static int computeSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int inSampleSize = 1; // Default - larger value means less quality, faster loading
        // Sides already within their limits give 1, e.g. 800x600 into 1000x1000 decodes at full
        // size.
        if (height > maxHeight || width > maxWidth) {
            while ((height / inSampleSize) >= maxHeight
                    || (width / inSampleSize) >= maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
