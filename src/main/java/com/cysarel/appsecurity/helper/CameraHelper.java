package com.cysarel.appsecurity.helper;

import android.media.Image;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.cysarel.appsecurity.model.CameraResolution;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Related camera helper
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";


    public enum FLASH_MODE {
        OFF,
        AUTO,
        TORCH
    }
    /**
     * Largest allowed gap between two short-side/long-side ratios. For example, 3:4 (0.75) against
     * 9:16 (0.5625) differs by 0.1875, so it does not match.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.07f;

    /**
     * Maps a display rotation constant to the degrees used by getOrientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);

    }

    private static boolean isSizeAndARMatch(int width,int height,int width2,int height2) {

        //Getting AR
        int w1 = width;
        int h1 = height;
        if (w1 > h1) {
            w1 = h1;
            h1 = width;
        }
        int w2 = width2;
        int h2 = height2;

        if (w2 > h2) {
            w2 = h2;
            h2 = width2;
        }

        if ((w2 < w1) || (h2 < h1)) {
            return false;
        }

        float ar1 = (float)w1 / (float) h1;
        float ar2 = (float)w2 / (float) h2;
        float ardif = Math.abs(ar2 - ar1);
        return (ardif <= ASPECT_RATIO_TOLERANCE);

    }

    /**
     * Compares short/long ratios, so orientation does not matter. For example, 1080x1920 against
     * 1280x720 gives 0.5625 on both sides, which is a match.
     */
    private static boolean isARMatch(int width, int height, int width2, int height2) {

        int w1 = width;
        int h1 = height;

        if ( w1 <= h1 ) {
            w1 = height;
            h1 = width;
        }

        int w2 = width2;
        int h2 = height2;

        if ( w2 > h2 ) {
            w2 = height2;
            h2 = width2;
        }

        float a1 = (float) w2 / (float) h2;
        float a2 = (float)h1 / w1 ;
        float ardiffabs = Math.abs(a1 - a2);

        return ( ardiffabs <= ASPECT_RATIO_TOLERANCE );
    }

    /**
     * Tries three steps in order: same aspect ratio, then a shared side, then the first entry of
     * choices. choices must not be empty.
     */
    public static Size chooseOptimalSize(List<Size> choices, int width, int height, boolean maximize) {
        // Collect the supported resolutions that have the same aspect ratio as the requested size

        List<Size> sizeList = new ArrayList<Size>();

        for (Size size : choices) {
            if ( isARMatch(width,height,size.getWidth(), size.getHeight())) {
                sizeList.add(size);
            }
        }


        // Otherwise fall back to resolutions sharing one side with the requested size
        if (sizeList.size() == 0) {

            for (Size size : choices) {
                if ( isHorWMatch(width,height,size.getWidth(), size.getHeight())) {
                    sizeList.add(size);
                }
            }
        }


         if (sizeList.size() > 0) {
             // With maximize set, the largest matching area wins. Otherwise the smallest one wins,
             // raised if it is too small.
             if (maximize) {
                 return Collections.max(sizeList, new CompareSizesByArea());
             } else {
                //return the smallest one, or a larger one if the smallest is too small
                return getADecentMinSize(choices, sizeList);
              }
        } else {
            // No match of either kind, so the first entry is returned in the caller's order.
            return choices.get(0);
        }

    }

    /**
     * Picks the smallest size in sizeList. If its estimated size is at most 0.4, it takes the
     * smallest entry in choices whose estimate is above 0.4 and at most 1.5. If no entry
     * qualifies, the small size is kept.
     */
    public static Size getADecentMinSize(List<Size> choices, List<Size> sizeList) {
        try {
            //get the min one
            Size currentChoice = Collections.min(sizeList, new CompareSizesByArea());

            //size of this choice in megapixels
            CameraResolution resolution = new CameraResolution(currentChoice.getWidth(), currentChoice.getHeight());

            //check if the current choice is not larger than 0.4M pixels / 0.4-Megapixel
            if (resolution.getEstimatedSize() <= 0.4) {
                Log.e("getADecentMinSize", String.format("Too small size found %d x %d", currentChoice.getWidth(), currentChoice.getHeight()));
                // This sorts the caller's list in place, ascending by area, so the first
                // qualifying entry is the smallest.
                Collections.sort(choices, new CompareSizesByArea());
                boolean found = false;
                //walk through the choices from smallest to largest
                for(Size choice : choices) {
                    //only compute until a suitable size has been found
                    if (!found) {
                        resolution = new CameraResolution(choice.getWidth(), choice.getHeight());
                        //above 0.4M and up to 1.5M pixels
                        if (resolution.getEstimatedSize() > 0.4 && resolution.getEstimatedSize() <= 1.5) {
                            Log.e("getADecentMinSize", String.format("Found size %d x %d", choice.getWidth(), choice.getHeight()));
                            currentChoice = choice;
                            // After the first hit, found makes the rest of the loop do nothing.
                            found = true;
                        }

                    }
                }

                return currentChoice;
            }
            else {
                //otherwise, return it
                return currentChoice;
            }
        } catch (Exception ex) {
            Log.e("getADecentMinSize", Objects.requireNonNull(ex.getLocalizedMessage()));
            return sizeList.get(0);
        }
    }

    /**
     * For example, ROTATION_0 maps to 90, and with a sensor at 90 the result is (90 + 90 + 270) %
     * 360 = 90. A rotation not in the table maps to 0.
     */
    public static int getOrientation(int rotation, int sensorOrientation) {
        // Take the sensor orientation into account and rotate buffer to match the screen orientation
        return ( ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360;

    }

    /**
     * Keeps sizes whose estimate is below 1.9 and returns the largest by area. If none qualify,
     * Collections.max throws NoSuchElementException.
     */
    public static Size getMaxSizeUpTo2M(List<Size> choices) {

        List<CameraResolution> result = new ArrayList<CameraResolution>();

        for (Size size : choices) {

            CameraResolution resolution = new CameraResolution(size.getWidth(), size.getHeight());
            //get those less than 2M pixels (2-Megapixel)
            if (resolution.getEstimatedSize() <  1.9) {
                result.add(resolution);
            }
        }

        //return the max
        CameraResolution cameraResolution = Collections.max(result, new CompareResolutionsByArea());
        return new Size(cameraResolution.getWidth(), cameraResolution.getHeight());
    }

    /**
     * Returns -1, 0 or 1. Sizes with equal area compare as equal.
     */
    public static class CompareResolutionsByArea implements Comparator<CameraResolution> {
        @Override
        public int compare(CameraResolution lhs, CameraResolution rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Copies the remaining bytes of plane 0, then of plane 2, exactly as stored, including any row
     * padding. Reading moves both buffers to their limits.
     */
    public static byte[] convertYUV420888ToNV21(Image imgYUV420) {
        byte[] data;
        ByteBuffer buffer0 = imgYUV420.getPlanes()[0].getBuffer();
        ByteBuffer buffer2 = imgYUV420.getPlanes()[2].getBuffer();
        int buffer0_size = buffer0.remaining();
        int buffer2_size = buffer2.remaining();
        data = new byte[buffer0_size + buffer2_size];

        buffer0.get(data, 0, buffer0_size);
        buffer2.get(data, buffer0_size, buffer2_size);

        return data;
    }

    /**
     * Output is Y then interleaved VU, width * height * 3 / 2 bytes. For example, 640x480 gives
     * 307200 + 2 * 76800 = 460800.
     */
    public static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = ySize / 4;

        byte[] nv21 = new byte[uvSize * 2 + ySize];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        // Copy the Y plane, skipping row padding if there is any
        int rowStride = image.getPlanes()[0].getRowStride();
        int pos;
        // Rows are contiguous only when the stride equals the width, so one bulk copy is enough.
        if (rowStride == width) {
            yBuffer.get(nv21, 0, ySize);
            pos = ySize;
        } else {
            for (pos = 0; pos < ySize; pos += width) {
                yBuffer.get(nv21, pos, width);
                // The last row may end without its padding, so the position stops at the limit
                ((Buffer) yBuffer).position(Math.min(yBuffer.position() + rowStride - width, yBuffer.limit()));
            }
        }

        int uvRowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();

        // Check whether the V buffer overlaps the U buffer (already interleaved VU data)
        if (pixelStride == 2 && uvRowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            byte savePixel = vBuffer.get(1);
            vBuffer.put(1, (byte) 0);
            if (uBuffer.get(0) == 0) {
                vBuffer.put(1, (byte) 255);
                if (uBuffer.get(0) == 255) {
                    vBuffer.put(1, savePixel);
                    vBuffer.get(nv21, ySize, uvSize);
                    return nv21;
                }
            }
            // The planes are separate, so the probed byte is restored before the per-sample copy.
            vBuffer.put(1, savePixel);
        }

        // Interleave V and U samples one by one
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int vuPos = col * pixelStride + row * uvRowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }

        return nv21;
    }


    /**
     * True when the short sides or the long sides are equal, whatever the orientation. For
     * example, 1920x1080 and 1440x1080 match on 1080.
     */
    private static boolean isHorWMatch(int width,int height,int width2,int height2) {

        int w1 = width;
        int h1 = height;

        if ( w1 > h1 ) {
            w1 = height;
            h1 = width;
        }

        int w2 = width2;
        int h2 = height2;

        if ( w2 > h2 ) {
            w2 = height2;
            h2 = width2;
        }

        return (w1 == w2) || (h1 == h2);

    }

    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
