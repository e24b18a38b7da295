/*
 * Static accessors over one private SharedPreferences file hold the device's own settings. Each
 * setting is a getter and setter pair sharing one string key, and the getter returns a fixed
 * default until the setter has stored a value. Setters use apply, so the disk write happens in the
 * background while later reads in the same process already see the new value. The class also plays
 * short notification-stream tones for scan feedback and appends tab-separated lines to a private
 * scan log file. Both of these log their failures instead of throwing to the caller.
 */
package com.cysarel.appsecurity.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.cysarel.appsecurity.model.CameraResolution;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

/**
 * The device's own settings, kept in the AppConstants.SHARED_PREFS_NAME preferences, plus the
 * scan sounds and the scan log.
 */
public class SharedPreferenceHelper {
    private static final String TAG = "SharedPreferenceHelper";
    /**
     * A bare name, which openFileOutput resolves inside the app's private files folder; every call
     * appends to this same file.
     */
    private static final String SCAN_LOG_FILE = "ScanLog.txt";

    /**
     * This runs on every call, but Android caches SharedPreferences per name, so each call gets
     * the same object. MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * In each pair below, the getter and setter use the same literal key. Renaming the key on one
     * side only would leave the getter reading its default.
     */
    public static Boolean getUseLightTheme(Context context) { return getPrefs(context).getBoolean("UseLightTheme", false); }
    public static void setUseLightTheme(Context context, Boolean value) { getPrefs(context).edit().putBoolean("UseLightTheme", value).apply(); }

    public static Boolean getUseFlash(Context context) { return getPrefs(context).getBoolean("UseFlash", false); }
    public static void saveUseFlash(Context context, Boolean value) { getPrefs(context).edit().putBoolean("UseFlash", value).apply(); }

    public static Boolean getUseBinaryScan(Context context) { return getPrefs(context).getBoolean("UseBinaryScan", false); }
    public static void saveUseBinaryScan(Context context, Boolean value) { getPrefs(context).edit().putBoolean("UseBinaryScan", value).apply(); }

    public static Boolean getSortByHouseNumber(Context context) { return getPrefs(context).getBoolean("SortByHouseNumber", false); }
    public static void setSortByHouseNumber(Context context, Boolean value) { getPrefs(context).edit().putBoolean("SortByHouseNumber", value).apply(); }

    public static Boolean getUseCamera2(Context context) { return getPrefs(context).getBoolean("UseCamera2", false); }
    public static void setUseCamera2(Context context, Boolean value) { getPrefs(context).edit().putBoolean("UseCamera2", value).apply(); }

    // Defaults as a new Device record has them.
    public static Integer getCameraExposureInterval(Context context) { return getPrefs(context).getInt("CameraExposureInterval", 3000); }
    public static void setCameraExposureInterval(Context context, Integer value) { getPrefs(context).edit().putInt("CameraExposureInterval", value).apply(); }

    public static Integer getCameraFocusInterval(Context context) { return getPrefs(context).getInt("CameraFocusInterval", 500); }
    public static void setCameraFocusInterval(Context context, Integer value) { getPrefs(context).edit().putInt("CameraFocusInterval", value).apply(); }

    /**
     * An unset value reads as AppConstants.LASER_SCANNER_NONE rather than null.
     */
    public static String getLaserScanDevice(Context context) { return getPrefs(context).getString("LaserScanDevice", AppConstants.LASER_SCANNER_NONE); }
    public static void setLaserScanDevice(Context context, String value) { getPrefs(context).edit().putString("LaserScanDevice", value).apply(); }

    /**
     * Stored with putFloat, so reading this key with another typed getter would throw
     * ClassCastException.
     */
    public static Float getBarcodeScanQuality(Context context) { return getPrefs(context).getFloat("BarcodeScanQuality", 1.8f); }
    public static void setBarcodeScanQuality(Context context, Float value) { getPrefs(context).edit().putFloat("BarcodeScanQuality", value).apply(); }

    /**
     * The resolution is stored as the string getAsString produces and rebuilt by the
     * CameraResolution(String) constructor. The default is a new CameraResolution's own string, so
     * those two must agree on the format.
     */
    public static CameraResolution getPictureResolution(Context context) { return new CameraResolution(getPrefs(context).getString("PictureResolution", new CameraResolution().getAsString())); }
    public static void setPictureResolution(Context context, CameraResolution value) { getPrefs(context).edit().putString("PictureResolution", value.getAsString()).apply(); }

    /**
     * Each key-code list is kept as one string, with its default from AppConstants; nothing here
     * parses it.
     */
    public static String getLaserScanKeyCodes(Context context) { return getPrefs(context).getString("LaserScanKeyCodes", AppConstants.DEFAULT_LASER_SCAN_CODES); }
    public static void setLaserScanKeyCodes(Context context, String value) { getPrefs(context).edit().putString("LaserScanKeyCodes", value).apply(); }

    public static String getRfidKeyCodes(Context context) { return getPrefs(context).getString("RfidKeyCodes", AppConstants.DEFAULT_RFID_SCAN_CODES); }
    public static void setRfidKeyCodes(Context context, String value) { getPrefs(context).edit().putString("RfidKeyCodes", value).apply(); }

    public static String getTemperatureKeyCodes(Context context) { return getPrefs(context).getString("TemperatureKeyCodes", AppConstants.DEFAULT_TEMPERATURE_SCAN_CODES); }
    public static void setTemperatureKeyCodes(Context context, String value) { getPrefs(context).edit().putString("TemperatureKeyCodes", value).apply(); }

    /** Short high tone: a scan was read. */
    public static void makeABeep() { playTone(ToneGenerator.TONE_PROP_BEEP); }

    /** Low tone: a scan failed or was rejected. */
    public static void makeABoop() { playTone(ToneGenerator.TONE_PROP_NACK); }

    /**
     * A new ToneGenerator is made for each tone, at full volume on the notification stream.
     * startTone plays for 150 ms and returns without waiting.
     */
    private static void playTone(int tone) {
        try {
            // The ToneGenerator constructor throws a RuntimeException when the audio system cannot
            // supply a generator, so it sits inside the catch.
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(tone, 150);
        } catch (RuntimeException ex) {
            Log.e(TAG, "Tone failed: " + ex.getMessage());
        }
    }

    /** Appends one line per scan event to the scan log file in the app's files folder. */
    public static void writeToScanLog(Context context, String complexId, String tag, String event, String barcodeType) {
        // One line holds the timestamp, complex id, tag, event and barcode type, tab-separated and
        // ending in a newline. Locale.US keeps the formatting independent of the device language,
        // and a null argument prints as "null".
        String line = String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\n",
                AppConstants.DATE_FORMATTER.format(new Date()), complexId, tag, event, barcodeType);
        // MODE_APPEND creates the file on first use and adds to it afterwards. Try-with-resources
        // closes the stream even when write throws.
        try (FileOutputStream out = context.openFileOutput(SCAN_LOG_FILE, Context.MODE_APPEND)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Any failure is only logged, so a scan never fails because of the log.
            Log.e(TAG, "Scan log failed: " + ex.getMessage());
        }
    }
}
