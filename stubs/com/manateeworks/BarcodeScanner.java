// Stand-in for the com.manateeworks barcode decoder (BarcodeScanner), which no registry serves.
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the decoder settings it is given (active codes, subcodes, flags, minimum lengths,
 * scanning rectangles, level, direction, parameters, result type) and reads them back.
 * MWBregisterSDK is the decoder's licence check: this stand-in has no licence to grant, so every
 * key is refused with -1 ("Invalid Key") and the decoder stays unregistered. Unregistered, the
 * decoder scans nothing: MWBscanGrayscaleImage returns null for every image, as registration is
 * what lets it scan.
 */
public class BarcodeScanner {

    /** One decoded barcode, as the decoder's result list holds it. */
    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public int type;
        public String typeName;
        public boolean isGS1;
        public int imageWidth;
        public int imageHeight;
        public String encryptedResult;
        public MWLocation locationPoints;
    }

    /** The corners of a decoded barcode in the image. */
    public static class MWLocation {
        public PointF p1, p2, p3, p4;
        public PointF[] points;
    }

    /**
     * The decoder's result list. Only the decoder writes one, and this unregistered decoder
     * writes none, so a list read here holds no results.
     */
    public static class MWResults {
        public int count;
        private final MWResult[] mResults;

        public MWResults(byte[] buffer) {
            // The buffer is not read here, so count is always 0; the library's MWResults parses
            // its results from that buffer.
            mResults = new MWResult[0];
            count = mResults.length;
        }

        public MWResult getResult(int index) {
            return index >= 0 && index < count ? mResults[index] : null;
        }
    }

    private static final int LIB_VERSION = 0x010000; // 1.0.0
    private static final String DEVICE_ID = "0000000000000000";

    private static int sActiveCodes;
    private static final Map<Integer, Integer> sActiveSubcodes = new HashMap<>();
    private static final Map<Integer, Integer> sFlags = new HashMap<>();
    private static final Map<Integer, Integer> sMinLengths = new HashMap<>();
    private static final Map<Integer, RectF> sScanningRects = new HashMap<>();
    private static final Map<String, Integer> sParams = new HashMap<>();
    private static int sLevel = 2;
    private static int sDirection;
    private static int sResultType = 1;

    /** The licence check: no key is valid here, so registration is always refused. */
    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    /** The decoder is never registered, and unregistered it decodes nothing. */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        return null;
    }

    public static int MWBgetLibVersion() { return LIB_VERSION; }
    public static String MWBgetDeviceID() { return DEVICE_ID; }

    public static int MWBgetActiveCodes() { return sActiveCodes; }
    public static void MWBenableCode(int code) { sActiveCodes |= code; }
    public static void MWBdisableCode(int code) { sActiveCodes &= ~code; }

    public static int MWBgetActiveSubcodes(int code) { return get(sActiveSubcodes, code); }
    public static void MWBenableSubcode(int code, int subcode) { sActiveSubcodes.put(code, get(sActiveSubcodes, code) | subcode); }
    public static void MWBdisableSubcode(int code, int subcode) { sActiveSubcodes.put(code, get(sActiveSubcodes, code) & ~subcode); }

    /** Code 0 holds the decoder's global flags. */
    public static int MWBgetFlags(int code) { return get(sFlags, code); }
    public static void MWBsetFlags(int code, int flags) { sFlags.put(code, flags); }
    public static void MWBenableFlag(int code, int flag) { sFlags.put(code, get(sFlags, code) | flag); }
    public static void MWBdisableFlag(int code, int flag) { sFlags.put(code, get(sFlags, code) & ~flag); }

    public static void MWBsetMinLength(int code, int minLength) { sMinLengths.put(code, minLength); }

    public static void MWBsetLevel(int level) { sLevel = level; }
    public static void MWBsetDirection(int direction) { sDirection = direction; }
    public static void MWBsetParam(int codeMask, int param, int value) { sParams.put(codeMask + ":" + param, value); }
    public static void MWBsetResultType(int resultType) { sResultType = resultType; }
    public static int MWBgetResultType() { return sResultType; }

    /** Not used by an unregistered decoder, which reports no results to tell apart. */
    public static void MWBsetDuplicate(byte[] bytes, int length) {}

    /** A scanning rectangle in percent of the image: left, top, width, height. */
    public static void MWBsetScanningRect(int codeMask, Rect rect) {
        MWBsetScanningRect(codeMask, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        sScanningRects.put(codeMask, new RectF(left, top, width, height));
    }

    public static RectF MWBgetScanningRect(int codeMask) {
        RectF rect = sScanningRects.get(codeMask);
        return rect == null ? new RectF(0, 0, 100, 100) : new RectF(rect);
    }

    public static float[] MWBgetScanningRectArray(int codeMask) {
        RectF rect = MWBgetScanningRect(codeMask);
        return new float[] {rect.left, rect.top, rect.right, rect.bottom};
    }

    private static int get(Map<Integer, Integer> map, int code) {
        Integer value = map.get(code);
        return value == null ? 0 : value;
    }
}
