package com.solvilio.mobile.barcode.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.DmccResponseStatusCode;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A barcode reader as an app sees it: here the phone's camera, through its DataMan system. Every
 * listener call arrives on the main thread. connect() is asynchronous: once the preview's container
 * is laid out, it connects, asks for read strings and XML results ("SET DATA.RESULT-TYPE 3"), then
 * reports the state change, the availability and the completion (with the error, if any). Without
 * the camera permission the completion carries the CameraPermissionException and the permission is
 * asked of the activity; its onRequestPermissionsResult connects again. Each trigger's outcome
 * reaches onReadResultReceived as ReadResults.
 */
public class ReaderDevice {
    public enum Symbology {
        /**
         * Sent as "SET <name> ON" or "SET <name> OFF".
         */
        QR("SYMBOL.QR"), PDF417("SYMBOL.PDF417"), MICROPDF417("SYMBOL.MICROPDF417");

        private final String mCommandName;

        Symbology(String commandName) {
            mCommandName = commandName;
        }
    }

    public enum Availability { UNKNOWN, AVAILABLE, UNAVAILABLE }

    public interface OnConnectionCompletedListener {
        void onConnectionCompleted(ReaderDevice reader, Throwable error);
    }

    public interface OnSymbologyListener {
        void onSymbologyEnabled(ReaderDevice reader, Symbology symbology, boolean enabled, Throwable error);
    }

    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice reader);
        void onReadResultReceived(ReaderDevice reader, ReadResults results);
        void onAvailabilityChanged(ReaderDevice reader);
    }

    /** Read strings (1) and XML results (2). */
    private static final int RESULT_TYPES = 3;
    /**
     * The request code the activity's onRequestPermissionsResult receives for the camera request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 100;
    /**
     * Regexes rather than an XML parser: each takes the first match, and only text without nested
     * tags.
     */
    private static final Pattern XML_STATUS = Pattern.compile("<status>([^<]*)</status>");
    /**
     * Allows attributes on full_string, whose text is base64.
     */
    private static final Pattern XML_FULL_STRING = Pattern.compile("<full_string[^>]*>([^<]*)</full_string>");

    private final Context mContext;
    private final DataManSystem mSystem;
    private final ViewGroup mContainer;
    /**
     * Every listener call on read results is posted here, to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile ConnectionState mConnectionState = ConnectionState.Disconnected;
    private volatile Availability mAvailability = Availability.UNKNOWN;
    private volatile ReaderDeviceListener mListener;
    /** Read on the reader thread only: the result whose XML was already handed on. */
    private int mLastXmlResultId = -1;

    private ReaderDevice(Context context, DataManSystem system, ViewGroup container) {
        mContext = context;
        mSystem = system;
        mContainer = container;
        // Result parts arrive on DataManSystem's reader thread.
        mSystem.setResultListener(this::onResultPart);
    }

    /**
     * The phone camera as a reader; context must be the activity that shows the preview in
     * container. cameraMode and previewOptions are CameraConnector's (light mode, preview bits).
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        return new ReaderDevice(context, DataManSystem.createPhoneCameraSystem(context, cameraMode, previewOptions, container), container);
    }

    public void setReaderDeviceListener(ReaderDeviceListener listener) {
        mListener = listener;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public Availability getAvailability() {
        return mAvailability;
    }

    public DataManSystem getDataManSystem() {
        return mSystem;
    }

    public void connect(final OnConnectionCompletedListener listener) {
        // The Connecting change is reported on the calling thread, before the connect is posted.
        setConnectionState(ConnectionState.Connecting);
        // The preview is sized from the container: a container not yet attached runs this after
        // its first layout.
        mContainer.post(() -> {
            Throwable error = null;
            try {
                mSystem.connect();
                // The reply to this command is not inspected.
                mSystem.sendCommand("SET DATA.RESULT-TYPE " + RESULT_TYPES);
            } catch (CameraPermissionException e) {
                error = e;
                // Only an Activity can be asked for the permission; with any other context the
                // error is still reported.
                if (mContext instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) mContext,
                            new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                }
            } catch (Exception e) {
                error = e;
            }
            // Runs inside the posted task on the main thread, so listeners see the state and
            // availability before the completion.
            setConnectionState(error == null ? ConnectionState.Connected : ConnectionState.Disconnected);
            setAvailability(error == null ? Availability.AVAILABLE : Availability.UNAVAILABLE);
            if (listener != null) listener.onConnectionCompleted(this, error);
        });
    }

    public void disconnect() {
        // A second disconnect does nothing. A reader still Connecting is disconnected anyway.
        if (mConnectionState == ConnectionState.Disconnected) return;
        setConnectionState(ConnectionState.Disconnecting);
        // Can block for up to 1 s while the reader thread ends.
        mSystem.disconnect();
        setConnectionState(ConnectionState.Disconnected);
    }

    /** Pulls the reader's trigger: the camera scans until a read, TRIGGER OFF or its timeout. */
    public void startScanning() {
        // Blocks for up to 5 s for the reply, which is then discarded.
        mSystem.sendCommand("TRIGGER ON");
    }

    public void stopScanning() {
        mSystem.sendCommand("TRIGGER OFF");
    }

    public void setSymbologyEnabled(Symbology symbology, boolean enable, OnSymbologyListener listener) {
        // Blocks for up to 5 s. A null reply means not connected or timed out.
        DmccResponse response = mSystem.sendCommand("SET " + symbology.mCommandName + (enable ? " ON" : " OFF"));
        if (listener != null) {
            Throwable error = null;
            if (response == null) {
                error = new IllegalStateException("No reply from the reader");
            } else if (response.getResponseCode() != DmccResponseStatusCode.NO_ERROR.getValue()) {
                error = new IllegalStateException("Reader refused " + symbology + ": " + response.getResponseCode());
            }
            listener.onSymbologyEnabled(this, symbology, enable, error);
        }
    }

    private void setConnectionState(ConnectionState state) {
        // An unchanged state raises no callback. The listener runs on the caller's thread, not
        // necessarily the main one.
        if (mConnectionState == state) return;
        mConnectionState = state;
        ReaderDeviceListener listener = mListener;
        if (listener != null) listener.onConnectionStateChanged(this);
    }

    private void setAvailability(Availability availability) {
        if (mAvailability == availability) return;
        mAvailability = availability;
        ReaderDeviceListener listener = mListener;
        if (listener != null) listener.onAvailabilityChanged(this);
    }

    /**
     * A result's XML comes before its read string: the XML makes the ReadResult (good or bad read
     * from its status, the text from its base64 full_string); a read string with no XML before it
     * makes a good read of its own.
     */
    private void onResultPart(int resultId, DmccResponseStatusCode kind, byte[] data) {
        ReadResult result;
        if (kind == DmccResponseStatusCode.XML_RESULT) {
            // Recorded before parsing, so the read string with the same id is skipped even after a
            // bad read.
            mLastXmlResultId = resultId;
            String xml = new String(data, StandardCharsets.US_ASCII);
            Matcher status = XML_STATUS.matcher(xml);
            // Needs an exact match on the first status; any other text is a bad read.
            boolean good = status.find() && status.group(1).equals("GOOD READ");
            String text = null;
            Matcher fullString = XML_FULL_STRING.matcher(xml);
            if (good && fullString.find()) {
                // The decoded bytes are read as UTF-8, while the plain read string is read as
                // ASCII.
                text = new String(Base64.decode(fullString.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            result = new ReadResult(good, text, xml);
        } else if (kind == DmccResponseStatusCode.READ_STRING && resultId != mLastXmlResultId) {
            result = new ReadResult(true, new String(data, StandardCharsets.US_ASCII), null);
        } else {
            // Statistics, images and any other kinds are ignored.
            return;
        }
        ReadResults results = new ReadResults(result);
        // The result is built on the reader thread, then posted so the listener sees it on the
        // main thread.
        mHandler.post(() -> {
            ReaderDeviceListener listener = mListener;
            if (listener != null) listener.onReadResultReceived(this, results);
        });
    }
}
