/*
 * Serves a line-based command protocol from the phone camera. writeImpl splits incoming "||0:" or
 * "||:" lines for handleCommand. handleCommand answers SET and GET through the CommandBridge,
 * handles triggers, beeps, live images and resets itself, and appends each framed reply to
 * readBuffer. readImpl drains that buffer through feedBuffer, waking on readLock. attachScanner,
 * toggleDecoder, closeScanner and cancelScanner drive the PartialView, a Handler timeout ends a
 * scan, and foundBarcode turns each decode into the replies chosen by param_resultTypeArray.
 * connectImpl must run before commands because it creates the PartialView; disconnectImpl removes
 * it and makes pending reads return -1.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most scan settings are public static fields, so every instance shares them and they keep their
 * values across disconnects and new instances. The per-instance fields hold the view, counters and
 * read buffer of one connection.
 */
class CameraConnector extends SystemConnectorBase {

    /**
     * Each constructor call replaces this shared bridge. handleCommand sends SET and GET queries
     * to it, and connectImpl hands it to the new PartialView.
     */
    static CommandBridge commandBridge;

    /**
     * Set by the constructor. PartialView is built inside it, and getMiddlePortionOfBitmap crops
     * frames to its measured width and height.
     */
    public static ViewGroup previewContainer;

    public static View displayView;

    /**
     * Message ids and bundle keys for a Messenger exchange; registerEventReceiver uses the
     * register id and the package-name key.
     */
    interface ServiceConstants {
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_DATA = 102;
        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;

        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_DATA = "data";
        String EXTRA_ERROR_MESSAGE = "errorMessage";
    }

    private static final boolean DEBUG = true;

    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;


    /**
     * Reply text for GET DEVICE.TYPE when the command bridge leaves that query to this class.
     */
    private static final String DEVICE_TYPE = "MX-Mobile";

    /**
     * registerEventReceiver sends to mServiceMessenger and puts mClientMessenger in replyTo, so
     * answers come back to the client messenger.
     */
    private Messenger mServiceMessenger;
    private Messenger mClientMessenger;

    /**
     * Set by the constructor. Mode 3 selects the front camera, mode 1 turns the light on when a
     * scan starts and hides the flash button, and mode 2 keeps the light off. Any other mode falls
     * back to param_startWithFlash.
     */
    public static int param_cameraMode;

    /**
     * True while decoding is switched on. The hardware trigger reads it to choose between starting
     * and cancelling a scan, and cancelScanner reports a bad read only when this or
     * isPreviewAttached is set.
     */
    private boolean isScanning = false;

    /**
     * Charset name for turning written command bytes into text and reply bytes back into a log
     * string.
     */
    private final String encoding = "US-ASCII";

    /**
     * Created in connectImpl when null and cleared by disconnectImpl. Several methods dereference
     * it without a check, so they need a connection in place.
     */
    PartialView partialView = null;


    /**
     * -1 means no image upload is pending. IMAGE.LOAD stores a byte count here, and writeImpl
     * hands the next non-command write of exactly that size to scanImage and then resets it.
     */
    int expectedDataValue = -1;


    /**
     * Holds reply bytes waiting for readImpl. readBufferPos marks how far they have been read, and
     * feedBuffer empties this buffer once everything is consumed.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

    /**
     * terminate notifies connectLock. readLock is only a wake-up channel: writers notify it so
     * that a reader waiting in readImpl rechecks the buffer at once instead of after its wait
     * slice.
     */
    private final Object connectLock = new Object();
    private final Object readLock = new Object();

    private boolean isBound = false;
    private boolean connected = false;

    public static int param_resultType = 1;
    /**
     * Selects the replies a decode produces: index 0 the decoded string, 1 an XML result, 2 XML
     * statistics and 3 the last camera frame. cancelScanner uses indexes 1 to 3 as well, and
     * returnResult blanks text replies when index 0 is false.
     */
    public static boolean[] param_resultTypeArray = {true, false, false, false, false, false, false, false, false, false, false};

    /**
     * When above zero, each unsolicited reply carries "::" and resultId after the leading "||".
     */
    public static int param_dmcc_header = 1;
    /**
     * returnResult treats any value other than 0 and 2 like 1.
     */
    public static int param_dmcc_response; //0 -None / 1- DMCC compliant response / 2-Expanded response

    /**
     * BEEP plays numberOfBeeps tones of 90 ms each. beepPitch 0, 1 or 2 picks the tone, and any
     * other pitch plays nothing.
     */
    public static int numberOfBeeps = 1;
    public static int beepPitch = 1;
    /**
     * Milliseconds before timeoutRunnable ends a scan. Zero or negative means scans never time
     * out, because every postDelayed here is guarded by a positive check.
     */
    public static int param_timeout = 60000;
    public static int param_focusTime = 3000;
    public static boolean param_frontCamera = false;

    static boolean param_showPreviewAlways = true;

    public static boolean param_lightInternalEnable = false;
    /**
     * foundBarcode keeps the scanner open and restarts the timeout only for type 5; any other
     * value closes the scanner after each result.
     */
    public static int param_triggerType = 2;      // 5 = re-trigger mode
    public static int param_effortLevel = 2;
    public static int param_imageFormat = 1;    // 0-bmp, 1-jpeg, 2-PNG
    /**
     * Quality handed to Bitmap.compress for JPEG frames; PNG frames always use 100.
     */
    public static int param_jpegQuality = 50;
    /**
     * The value is the exponent in downscaleImage and shrinks each side, so 2 turns a 1280x720
     * frame into 320x180.
     */
    public static int param_imageSize = 1; // 0-Full Size, 1- 1/2, 2- 1/4, 3- 1/8
    /**
     * Whether toggleDecoder turns the light on when decoding starts. It is also the light choice
     * of isInternalLightEnabled for camera modes other than 1 and 2. loadPreviewOptions resets it
     * to false when the options are zero.
     */
    public static boolean param_startWithFlash = false;

    /**
     * Reported in every statistics block. foundBarcode counts a non-null result as good and a null
     * one as bad, and cancelScanner adds a bad read.
     */
    private int goodReads = 0;
    private int badReads = 0;
    public static TextView textView;
    /**
     * Created on the first BEEP and reused for later ones.
     */
    public static ToneGenerator toneGenerator = null;

    private static Context static_context;
    private static String TAG = "CameraConnector";
    private boolean didRegisterSDK = false;
    private static String MWSDK_KEY = "";
    /**
     * Incremented once per decode or cancel before any reply is built, so the XML result,
     * statistics and image for one event carry the same number.
     */
    private int resultId = 0;
    /**
     * Counts each time toggleDecoder switches decoding off, as the timeout and the soft button do;
     * written out as triggers_missed.
     */
    private int triggersMissed = 0;

    /**
     * Recomputed from param_previewOptions by loadPreviewOptions on every connect, so these
     * defaults only matter before the first connectImpl.
     */
    boolean param_showPreview = true;
    boolean param_showZoom = true;
    boolean param_showFlash = true;
    boolean param_useHWTrigger = true;
    boolean param_useSWTrigger = true;
    int param_previewOptions = 0;

    /**
     * Its selected state mirrors whether decoding is on, and the click handler reads it to decide
     * the next state.
     */
    private ImageButton btnSoftTrigger;
    View.OnKeyListener hwTriggerListener;
    long startCOM = System.currentTimeMillis();
    long startR = System.currentTimeMillis();

    /**
     * Created with no Looper argument, so it posts to the thread that built this object.
     * toggleDecoder and foundBarcode drop any pending timeout before posting a new one.
     */
    final Handler timeoutHandler = new Handler();
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // With a soft trigger the timeout only stops decoding and leaves the preview open for
            // the next press. Without one it cancels the scan, which closes the preview and
            // reports a bad read.
            if (param_useSWTrigger) {
                CameraConnector.this.toggleDecoder(false);
                if (btnSoftTrigger != null) btnSoftTrigger.setSelected(false);
            } else {
                cancelScanner();
            }
        }
    };

    /**
     * Inflated once and kept, so later connects give the same button view to each new PartialView.
     */
    RelativeLayout softTrigger = null;

    /**
     * Tells attachScanner whether PartialView still has to be started or only needs its decoder
     * switched on; closeScanner and disconnectImpl clear it.
     */
    public static boolean isPreviewAttached = false;


    /**
     * Light state for the start of a scan without a soft trigger; param_cameraMode lists the
     * cases.
     */
    private Boolean isInternalLightEnabled() {
        if (param_cameraMode == 2)
            return false;
        else if (param_cameraMode == 1)
            return true;
        else return param_startWithFlash;
    }


    /**
     * Sends the register message with this app's package name in the bundle. A send failure is
     * only logged, so the caller cannot tell whether registration reached the service.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
        msg.setData(bundle);
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Marks the connection closed and wakes one thread waiting on connectLock.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");

        connected = false;
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    private Context mContext;

    /**
     * Registers the scanner library, initialises CameraManager and the overlay style, and stores
     * the context, container and camera mode. Several of these go into static fields that later
     * instances overwrite. The context must be an Activity, since it is cast to one here and in
     * every UI-thread post below.
     */
    public CameraConnector(Context context, int param_cameraMode, int previewOptions, ViewGroup previewContainer) {
        super();

        boolean hasLicense = false;

        Log.d(TAG, "Init CC");

        String licenseKey = "";

        if (!didRegisterSDK) {
            Log.i(TAG, "RegisterSDK result = " + BarcodeScanner.MWBregisterSDK(MWSDK_KEY, (Activity) context));
            didRegisterSDK = true;
        }

        this.mContext = context;
        static_context = mContext;

        CameraManager.init(this.mContext);

        // MWOverlay is set through static fields, so this styling applies to every scanner view in
        // the process.
        MWOverlay.viewportLineColor = Color.WHITE;
        MWOverlay.blinkingLineWidth = 1.0f;
        MWOverlay.viewportLineWidth = 1.0f;
        MWOverlay.viewportLineAlpha = 1.0f;

        CameraConnector.previewContainer = previewContainer;

        this.param_previewOptions = previewOptions;
        CameraConnector.param_cameraMode = param_cameraMode;

        // Only camera mode 3 uses the front camera; the flag is static in CameraManager.
        CameraManager.USE_FRONT_CAMERA = (CameraConnector.param_cameraMode == 3);


        // Replaces the bridge any earlier instance created; handleCommand only ever talks to the
        // latest one.
        CameraConnector.commandBridge = new CommandBridge();

        try {

            // The license key is read from the application's manifest meta-data. If the lookup
            // throws or the key is absent, hasLicense stays false and only an error is logged.
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null && applicationInfo.metaData.containsKey("MX_MOBILE_LICENSE")) {
                licenseKey = applicationInfo.metaData.getString("MX_MOBILE_LICENSE");
                hasLicense = true;
            }
        } catch (Exception e) {
            Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
            e.printStackTrace();

        }
        if (hasLicense) {
            int result = BarcodeScanner.MWBregisterSDK(licenseKey, mContext);
            String errText = "";
            // The result only chooses a log message; whatever the code, construction carries on.
            switch (result) {
                case 0:
                    errText = "OK";
                    break;
                case -1:
                    errText = "Invalid Key";
                    break;
                case -2:
                    errText = "Invalid Checksum";
                    break;
                case -3:
                    errText = "Invalid Application";
                    break;
                case -6:
                    errText = "Invalid Platform";
                    break;
                case -4:
                    errText = "Invalid SDK Version";
                    break;
                case -5:
                    errText = "Invalid Key Version";
                    break;
                case -7:
                    errText = "Key Expired";
                    break;
                default:
                    errText = "Unknown Error";
                    break;
            }
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + errText);
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }

    }

    /**
     * Runs on each connect and returns 0. A missing camera grant throws CameraPermissionException
     * before any state is touched. After the check it resets the read side, builds PartialView and
     * the trigger controls, and copies the button options into the view.
     */
    @Override
    protected int connectImpl(int attempts) throws Exception {
        // Apps targeting API 23 or later are checked against the runtime grant with ContextCompat;
        // older targets go through PermissionChecker.
        if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        } else {
            int permissionCheck = PermissionChecker.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (permissionCheck != PermissionChecker.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        }

        // Setting readBufferPos back to 0 undoes the -1 that disconnectImpl leaves, so reads work
        // again after a reconnect.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        // disconnectImpl nulls partialView, so each reconnect builds a fresh view tied back to
        // this connector.
        if (partialView == null) {
            partialView = new PartialView(mContext, CameraConnector.previewContainer, commandBridge);
            partialView.cameraConnector = this;
        }

        // Must come before the trigger setup, because it decides param_useSWTrigger and
        // param_useHWTrigger for this connection.
        loadPreviewOptions();

        if (param_useSWTrigger) {
            if (softTrigger == null) {
                // The layout and id are found by name in the application package, so the host app
                // must provide btn_soft_trigger with a btnTrigger view inside it.
                softTrigger = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(mContext.getResources().getIdentifier("btn_soft_trigger", "layout", ((Activity) mContext).getApplication().getPackageName()), null);
                btnSoftTrigger = softTrigger.findViewById(mContext.getResources().getIdentifier("btnTrigger", "id", ((Activity) mContext).getApplication().getPackageName()));

                btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips decoding, reading the button's selected state as the
                        // current on/off.
                        CameraConnector.this.toggleDecoder(!btnSoftTrigger.isSelected());
                    }
                });
            }
            // Given to every new PartialView, even though the button itself is reused.
            partialView.setSoftTrigger(softTrigger);
        }

        if(param_useHWTrigger){
            enableHWTrigger();
        }

        // Copied after loadPreviewOptions, so camera mode 1 has already turned the flash button
        // off.
        partialView.param_EnableFlash = param_showFlash;
        partialView.param_EnableZoom = param_showZoom;

        synchronized (readBuffer) {
            readBuffer.reset();
        }
        return 0;
    }

    /**
     * Decodes param_previewOptions as bits. Zero padding then reversal makes charAt(i) bit i and
     * guarantees that index 4 exists. Bits 0 and 1, when set, hide zoom and flash; bits 2, 3 and 4
     * enable the hardware trigger, the soft trigger and the preview. Example: 12 is 1100, padded
     * to 000000001100 and reversed to 001100000000, so zoom and flash show, both triggers are on
     * and the preview is off.
     */
    private void loadPreviewOptions() {
        if (param_previewOptions != 0) {

            String opts = "00000000" + Integer.toBinaryString(param_previewOptions);
            opts = new StringBuilder(opts).reverse().toString();

            param_showZoom = opts.charAt(0) == '0';
            param_showFlash = opts.charAt(1) == '0';
            param_useHWTrigger = opts.charAt(2) == '1';
            param_useSWTrigger = opts.charAt(3) == '1';
            param_showPreview = opts.charAt(4) == '1';
            param_showPreviewAlways = param_showPreview;
        } else {
            // Zero means no options: preview, zoom and flash are shown, there are no triggers, and
            // the shared param_startWithFlash is reset.
            param_showPreview = true;
            param_showPreviewAlways = false;
            param_showZoom = true;
            param_showFlash = true;
            param_useHWTrigger = false;
            param_useSWTrigger = false;
            param_startWithFlash = false;
        }

        // Camera mode 1 switches the light on by itself, so the flash button is hidden.
        if (param_cameraMode == 1) {
            param_showFlash = false;
        }
    }

    /**
     * Tears down the scanner, trigger, light, timeout and button. It then sets readBufferPos to -1
     * and notifies readLock, so a reader blocked in readImpl returns -1 instead of waiting on.
     */
    @Override
    protected void disconnectImpl() throws Exception {
        // Unread replies are discarded, and the first notify wakes readers waiting on the now
        // empty buffer.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }
        synchronized (readLock) {
            readLock.notify();
        }

        if (partialView != null) {
            // STOPPED is set before closeScanner, and the reference is then dropped so the next
            // connect creates a new view.
            partialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
            partialView = null;
        }

        if(param_useHWTrigger){
            disableHWTrigger();
        }

        toggleFlash(false);

        try {
            // Drops a pending timeout so it cannot fire after the connection is gone.
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }catch(Exception e){}

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        }catch(Exception e){}
        isScanning = false;
        isPreviewAttached = false;

        synchronized (readBuffer) {
            // -1 is the end-of-stream marker that readImpl checks before each attempt; connectImpl
            // resets it.
            readBufferPos = -1;
        }
        synchronized (readLock) {
            readLock.notify();
        }

    }

    /**
     * Always reports success without any exchange.
     */
    @Override
    protected boolean authenticate(int attempts) throws IOException {
        return true;
    }

    /**
     * show is true for live image mode. A soft trigger or show starts PartialView STOPPED, waiting
     * for the decoder to be switched on. Otherwise it starts in PREVIEW, counts as scanning and
     * arms the timeout. Once the preview is attached, later calls only switch the decoder on.
     */
    private void attachScanner(boolean show) {
        if (param_useSWTrigger || show) {
            partialView.startingState = PartialView.State.STOPPED;
        } else {
            partialView.startingState = PartialView.State.PREVIEW;

            isScanning = true;
            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        }

        if (!isPreviewAttached) {
            partialView.startPartialScanner();
            if (!param_useSWTrigger) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The light is set 300 ms later on the UI thread and skipped if
                        // partialView was cleared in between. With a soft trigger, toggleDecoder
                        // handles the light instead.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (partialView != null)
                                    toggleFlash(isInternalLightEnabled());
                            }
                        }, 300);
                    }
                });
            }
        } else {
            // toggleDecoder also sets isScanning, re-arms the timeout and sets the light.
            toggleDecoder(true);
        }
        isPreviewAttached = true;
    }

    /**
     * Posts to the UI thread and then again with a 1 ms delay, so it may be called from any
     * thread. The light changes only if partialView still exists when the post runs.
     */
    private void toggleFlash(final boolean state) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (partialView != null)
                            partialView.turnFlash_ON_OFF(state);
                    }
                }, 1);
            }
        });
    }

    /**
     * Switching on applies param_startWithFlash, and switching off turns the light off. Any
     * pending timeout is dropped first, so switching on gives a full param_timeout and switching
     * off leaves none.
     */
    private void toggleDecoder(boolean state) {
        toggleFlash(state ? param_startWithFlash : false);

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }
        if (state) {
            isScanning = true;
            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        } else {
            isScanning = false;
            // Every switch-off counts, whether it came from the timeout or from the soft button.
            triggersMissed++;
        }

        if (btnSoftTrigger != null) btnSoftTrigger.setSelected(state);
        // partialView is used without a check, so this needs a live connection.
        partialView.turnDecoder_ON_OFF(state);

    }

    /**
     * Stops the light, timeout, soft button and PartialView and clears both scan flags. Unlike
     * cancelScanner it reports nothing, so it serves successful reads and leaving live image mode.
     */
    private void closeScanner() {
        toggleFlash(false);
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception e) {
        }

        if (partialView != null) {
            partialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
        }
        isScanning = false;
        isPreviewAttached = false;
    }

    /**
     * Does nothing unless a scan or preview is active, so repeated cancels count one bad read.
     * Otherwise it closes the scanner and sends the same XML, statistics and image replies
     * foundBarcode would, but never a string reply.
     */
    private void cancelScanner() {
        if (isPreviewAttached || isScanning) {
            closeScanner();
            badReads++;
            resultId++;
            if (param_resultTypeArray[1]) {
                returnXMLResult(null);
            }
            if (param_resultTypeArray[2]) {
                returnXMLStatistics();
            }
            if (param_resultTypeArray[3]) {
                returnLastImage();
            }
        }
    }

    /**
     * Rotates by angle, less 180 degrees when PartialView.cameraOrientation270 is set; for
     * example, 90 with the flag set becomes -90. Filtering is on for the rotated pixels.
     */
    private Bitmap getRotatedBitmap(Bitmap source, float angle) {
        float correctionDegrees = 0;
        if (PartialView.cameraOrientation270)
            correctionDegrees = 180;

        Matrix matrix = new Matrix();
        matrix.postRotate(angle - correctionDegrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Crops the centre of the bitmap so it matches the preview container's aspect ratio, trimming
     * equally from both ends of one axis. Example: a 1000x2000 frame shown on 1000x1000 gives ratio
     * 0.5 and y 500, leaving a 1000x1000 crop. This needs the container to have been measured; a
     * zero size divides by zero.
     */
    private Bitmap getMiddlePortionOfBitmap(Bitmap source) {

        final float screenWidth = previewContainer.getMeasuredWidth();
        final float screenHeight = previewContainer.getMeasuredHeight();
        float fullWidth = source.getWidth();
        float fullHeight = source.getHeight();
        float aspectRatioScreen = screenWidth / screenHeight;
        float aspectRatioBitmap = fullWidth / fullHeight;

        int x, y;
        Bitmap cropped = null;

        // Portrait frame: ratio compares the screen's height-to-width with the frame's. A
        // landscape screen trims rows and a portrait screen trims columns.
        if (fullWidth <= fullHeight) {
            float ratio = screenHeight / screenWidth / (fullHeight / fullWidth);
            if (screenWidth >= screenHeight) {
                int newHeight = (int) fullHeight;
                y = Math.abs(newHeight / 2 - (int) ((float) newHeight * ratio) / 2);
                newHeight = (int) fullHeight - y * 2;
                cropped = Bitmap.createBitmap(source, 0, y, (int) fullWidth, newHeight);
            } else {
                // Example: a 1000x2000 frame on a 500x2000 screen gives ratio 2 and x = |500 -
                // 250| = 250, so the crop is 500x2000 and matches the screen's 1:4.
                int newWidth = (int) fullWidth;
                x = (int) Math.abs((float) newWidth / 2 - (float) newWidth / ratio / 2);
                newWidth = (int) fullWidth - x * 2;
                cropped = Bitmap.createBitmap(source, x, 0, newWidth, (int) fullHeight);
            }
        } else {
            // Landscape frame: ratio is the screen aspect divided by the frame aspect.
            float ratio = aspectRatioScreen / aspectRatioBitmap;
            if (screenWidth > screenHeight) {
                int newHeight = (int) fullHeight;
                y = Math.abs(newHeight / 2 - (int) ((float) newHeight / ratio) / 2);
                newHeight = (int) fullHeight - y * 2;
                cropped = Bitmap.createBitmap(source, 0, y, (int) fullWidth, newHeight);
            } else {
                int newWidth = (int) fullWidth;
                // Example: a 2000x1000 frame on a 1000x2000 screen gives ratio 0.25 and x = |1000
                // - 250| = 750, leaving a 500x1000 crop at the screen's 1:2.
                x = (int) Math.abs((float) newWidth / 2 - (float) newWidth * ratio / 2);
                newWidth = (int) fullWidth - x * 2;
                cropped = Bitmap.createBitmap(source, x, 0, newWidth, (int) fullHeight);
            }
        }
        return cropped;
    }

    /**
     * Answers LIVEIMG.SEND on the UI thread with PartialView's latest frame, turned upright by
     * PartialView.theLastFrameOrientation and cropped to the preview. Without a frame it sends a
     * 1x1 bitmap at full size, so the command still gets its reply.
     */
    private void returnLiveImage(final int cmdId, final int size, final int imgType, final int quality) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap fullBitMap = null;
                if (partialView != null) {
                    fullBitMap = partialView.getLastFrame();
                }
                if (fullBitMap != null) {

                    // Orientation 1 is left as is unless PartialView.cameraOrientation270 is set,
                    // in which case an angle of 0 turns it -180 degrees. Orientations 2 and 3
                    // rotate by 270 and 180, and any other value by 90.
                    switch (PartialView.theLastFrameOrientation) {
                        case 1:
                            if (PartialView.cameraOrientation270) {
                                fullBitMap = getRotatedBitmap(fullBitMap, 0);
                            }
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                            break;
                        case 2:
                            fullBitMap = getRotatedBitmap(fullBitMap, 270);
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                            break;
                        case 3:
                            fullBitMap = getRotatedBitmap(fullBitMap, 180);
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                            break;
                        default:
                            fullBitMap = getRotatedBitmap(fullBitMap, 90);
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                    }

                    processLiveImageConfig(cmdId, fullBitMap, imgType, quality, size);
                } else {

                    // With size 0 no downscale runs; halving a 1x1 bitmap would give a width of 0.
                    fullBitMap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                    processLiveImageConfig(cmdId, fullBitMap, imgType, quality, 0);
                }
            }
        });
    }

    /**
     * Encodes the bitmap and replies under the command's id through completeCommandWithData. Type
     * 0 goes through BitmapGenerator, 1 becomes JPEG at quality and 2 becomes PNG; any other type
     * sends nothing. size is the downscale exponent, and 0 keeps full size.
     */
    private void processLiveImageConfig(int cmdId, Bitmap fullBitMap, int imgType, int quality, int size) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        if( size > 0){
            fullBitMap = downscaleImage(fullBitMap, size);
        }

        switch (imgType) {
            case 0:
                completeCommandWithData(cmdId, DmccResponseStatusCode.NO_ERROR, BitmapGenerator.generateBitmap(fullBitMap, true));
                // The bitmap is recycled after encoding, so it cannot be used again.
                fullBitMap.recycle();
                break;
            case 1:
                fullBitMap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);
                completeCommandWithData(cmdId, DmccResponseStatusCode.NO_ERROR, byteArrayBitmapStream.toByteArray());
                fullBitMap.recycle();
                break;
            case 2:
                fullBitMap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                completeCommandWithData(cmdId, DmccResponseStatusCode.NO_ERROR, byteArrayBitmapStream.toByteArray());
                fullBitMap.recycle();
                break;
        }

    }


    /**
     * Works like returnLiveImage but sends an unsolicited frame after a read. It uses the static
     * image settings and replies through returnResult with the IMAGE status under the current
     * resultId.
     */
    private void returnLastImage() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap fullBitMap = null;
                if (partialView != null) {
                    fullBitMap = partialView.getLastFrame();
                }
                if (fullBitMap != null) {

                    switch (PartialView.theLastFrameOrientation) {
                        case 1:
                            if (PartialView.cameraOrientation270) {
                                fullBitMap = getRotatedBitmap(fullBitMap, 0);
                            }
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                            break;
                        case 2:
                            fullBitMap = getRotatedBitmap(fullBitMap, 270);
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                            break;
                        case 3:
                            fullBitMap = getRotatedBitmap(fullBitMap, 180);
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                            break;
                        default:
                            fullBitMap = getRotatedBitmap(fullBitMap, 90);
                            fullBitMap = getMiddlePortionOfBitmap(fullBitMap);
                    }

                    processImageConfig(fullBitMap, CameraConnector.param_imageFormat, CameraConnector.param_jpegQuality, CameraConnector.param_imageSize);
                } else {

                    fullBitMap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                    processImageConfig(fullBitMap, CameraConnector.param_imageFormat, CameraConnector.param_jpegQuality, 0);
                }
            }
        });
    }

    /**
     * Scales each side by 2 to the power -factor, truncating and without filtering; factor 1 turns
     * 641x480 into 320x240.
     */
    private Bitmap downscaleImage(Bitmap imageToScale, int downscaleFactor){
        double downSample = Math.pow(2, -downscaleFactor);
        int dstWidth = (int)(imageToScale.getWidth() * downSample);
        int dstHeight = (int)(imageToScale.getHeight() * downSample);
        return Bitmap.createScaledBitmap(imageToScale, dstWidth, dstHeight, false);
    }

    /**
     * Encodes like processLiveImageConfig, but the reply goes out through returnResult as an IMAGE
     * result with empty text; an unknown type sends nothing.
     */
    private void processImageConfig(Bitmap fullBitMap, int imgType, int quality, int size) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        if( size > 0){
            fullBitMap = downscaleImage(fullBitMap, size);
        }

        switch (imgType) {
            case 0:
                returnResult(DmccResponseStatusCode.IMAGE, "", BitmapGenerator.generateBitmap(fullBitMap, true));
                fullBitMap.recycle();
                break;
            case 1:

                fullBitMap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);
                returnResult(DmccResponseStatusCode.IMAGE, "", byteArrayBitmapStream.toByteArray());
                fullBitMap.recycle();
                break;
            case 2:
                fullBitMap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                returnResult(DmccResponseStatusCode.IMAGE, "", byteArrayBitmapStream.toByteArray());
                fullBitMap.recycle();
                break;
        }

    }

    /**
     * Handles one decoder outcome, where null means a bad read. Scanner state is settled first,
     * then the counters and resultId, so the replies built afterwards already include this read.
     */
    public void foundBarcode(BarcodeScanner.MWResult result) {

        if (param_triggerType != 5) {
            closeScanner();
        } else {
            // Re-trigger mode keeps decoding and gives the next read a full timeout.
            try {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
            }
            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        }

        if (result != null) {
            goodReads++;
        } else {
            badReads++;
        }
        resultId++;

        if (param_resultTypeArray[1]) {
            returnXMLResult(result);
        }
        if (param_resultTypeArray[2]) {
            returnXMLStatistics();
        }


        // The string reply needs a result; XML, statistics and the image go out for bad reads too.
        if (result != null) {
            if (param_resultTypeArray[0]) {
                returnResult(DmccResponseStatusCode.READ_STRING, result.text, null);
            }
        }

        if (param_resultTypeArray[3]) {
            returnLastImage();
        }
    }

    /**
     * Builds the result document by concatenation. The decoded bytes are base64 so the document
     * stays ASCII. A null result gives BAD READ, an empty full_string and no symbology element,
     * and decode_time is always 0.
     */
    private void returnXMLResult(BarcodeScanner.MWResult result) {


        String outXML = "";
        outXML = XMLaddKeyAndValue(outXML, "?xml version=\"1.0\"?", "\r\n");
        outXML = XMLaddKeyAndValue(outXML, "result id=\"" + resultId + "\" image_id=\"" + resultId + "\" version=\"1\"", "\r\n");
        outXML = XMLaddKeyAndValue(outXML, "general", "\r\n");
        outXML = XMLaddKeyAndValue(outXML, "status", result == null ? "BAD READ" : "GOOD READ");
        outXML = XMLcloseKey(outXML, "status");
        outXML = XMLaddKeyAndValue(outXML, "full_string encoding=\"base64\"", result != null ? Base64.encodeToString(result.bytes, Base64.DEFAULT) : "");
        outXML = XMLcloseKey(outXML, "full_string");

        if (result != null) {

            outXML = XMLaddKeyAndValue(outXML, "symbology", symbologyTypeToStringName(result.type));
            outXML = XMLcloseKey(outXML, "symbology");
        }

        outXML = XMLaddKeyAndValue(outXML, "decode_time", "0");
        outXML = XMLcloseKey(outXML, "decode_time");
        outXML = XMLcloseKey(outXML, "general");

        outXML = addXMLStatisticsToXMLResult(outXML);

        outXML = XMLcloseKey(outXML, "result");

        try {
            // Sent with the bytes as data, so returnResult frames it with a length header in modes
            // 1 and 2.
            byte[] buffer = outXML.getBytes("US-ASCII");
            returnResult(DmccResponseStatusCode.XML_RESULT, outXML, buffer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A status document holding only the statistics block, sent as XML_STATISTICS.
     */
    private void returnXMLStatistics() {

        String outXML = "";
        outXML = XMLaddKeyAndValue(outXML, "?xml version=\"1.0\"?", "\r\n");
        outXML = XMLaddKeyAndValue(outXML, "status version = \"2\"", "\r\n");

        outXML = addXMLStatisticsToXMLResult(outXML);
        outXML = XMLcloseKey(outXML, "status");

        try {
            byte[] buffer = outXML.getBytes("US-ASCII");
            returnResult(DmccResponseStatusCode.XML_STATISTICS, outXML, buffer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only good_reads, bad_reads and triggers_missed come from counters; the other fields are
     * fixed at 0.
     */
    private String addXMLStatisticsToXMLResult(String outXML) {
        outXML = XMLaddKeyAndValue(outXML, "statistics", "\r\n");
        outXML = XMLaddKeyAndValue(outXML, "read_stats", "\r\n");

        outXML = XMLaddKeyAndValue(outXML, "good_reads", String.valueOf(goodReads));
        outXML = XMLcloseKey(outXML, "good_reads");
        outXML = XMLaddKeyAndValue(outXML, "bad_reads", String.valueOf(badReads));
        outXML = XMLcloseKey(outXML, "bad_reads");
        outXML += "<passed_validations>0</passed_validations>\r\n";
        outXML += "<failed_validations>0</failed_validations>\r\n";
        outXML += "<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n";
        outXML += "<trigger_overruns>0</trigger_overruns>\r\n";
        outXML += "<buffer_overflows>0</buffer_overflows>\r\n";
        outXML += "<item_count>0</item_count>\r\n";
        outXML = XMLcloseKey(outXML, "read_stats");
        outXML = XMLcloseKey(outXML, "statistics");
        return outXML;
    }

    /**
     * Opens a tag and appends its value without closing it. The key may carry attributes, while
     * XMLcloseKey takes the bare name. Example: status with GOOD READ, then closing status, gives
     * <status>GOOD READ</status> and a newline.
     */
    private String XMLaddKeyAndValue(String existing, String key, String value) {
        return existing + "<" + key + ">" + value;
    }

    private String XMLcloseKey(String existing, String key) {
        return existing + "</" + key + ">\n";
    }

    /**
     * Formats a reply to a command: "||0", then ":" and the id when cmdid is 0 or more, the status
     * value in brackets, the text and CRLF. Example: id 7, text 42 and status value s give
     * "||0:7[s]42\r\n", while id -1 gives "||0[s]\r\n".
     */
    private byte[] completeCommand(int cmdid, DmccResponseStatusCode status, String text) {
        text += "\r\n";
        String response = "||0" + (cmdid >= 0 ? ":" + cmdid : "") + "[" + status.getValue() + "]" + text;
        return response.getBytes();
    }

    /**
     * Writes a header with the payload length, then the raw bytes. Example: 5120 bytes for command
     * 3 give "||0:3[s]5120\r\n" followed by the data. Unlike completeCommand, it writes into
     * readBuffer itself rather than returning the bytes.
     */
    private void completeCommandWithData(int cmdId, DmccResponseStatusCode status, byte[] data) {

        String response = "||0:" + cmdId + "[" + status.getValue() + "]" + data.length + "\r\n";
        if (response != null) {

            byte[] buffer = null;
            try {
                Charset encoding = Charset.forName("US-ASCII");
                buffer = response.getBytes(encoding);
            } catch (Exception e) {
            }

            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (readBuffer) {
                try {
                    readBuffer.write(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (readBuffer) {
            try {
                readBuffer.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void returnResult(DmccResponseStatusCode status, String text, byte[] data) {

        Log.i(TAG, "RESULT TYPE: " + status + " ID: " + resultId);

        text += "\r\n";

        if (data != null) {

            int statusValue = status.getValue();

            int returnLength = data.length;
            String response = null;
            String resultIdString = param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "";

            switch (param_dmcc_response) {
                case 0:
                    response = null;
                    break;
                case 2:
                    int lengthLineSize = (String.valueOf(returnLength) + "\r\n").getBytes().length;
                    response = "||" + (param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "::") + ":" + lengthLineSize + "[" + String.valueOf(statusValue) + "]" + String.valueOf(returnLength) + "\r\n";
                    break;
                default:
                    response = "||" + resultIdString + "[" + String.valueOf(statusValue) + "]" + String.valueOf(returnLength) + "\r\n";
            }

            if (response != null) {

                byte[] buffer = null;
                try {
                    Charset encoding = Charset.forName("US-ASCII");
                    buffer = response.getBytes(encoding);
                } catch (Exception e) {
                }

                synchronized (readLock) {
                    readLock.notify();
                }

                synchronized (readLock) {
                    readLock.notify();
                }

                try {
                    readBuffer.write(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (readLock) {
                readLock.notify();
            }

            try {
                readBuffer.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            // Without data, the text with its CRLF is the payload, blanked unless index 0 of
            // param_resultTypeArray is set. Mode 2 puts the payload's byte length after the id, so
            // text ABC with resultId 4 gives "||::4:5[s]ABC\r\n"; mode 0 sends the text alone.
            if (!param_resultTypeArray[0]) {
                text = "";
            }

            int statusValue = status.getValue();

            String resultIdString = param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "";
            int returnLength = text.getBytes().length;

            String response = text;


            switch (param_dmcc_response) {
                case 0:
                    break;
                case 2:
                    response = "||" + (param_dmcc_header > 0 ? "::" + String.valueOf(resultId) : "::") + ":" + String.valueOf(returnLength) + "[" + String.valueOf(statusValue) + "]" + response;
                    break;
                default:
                    response = "||" + resultIdString + "[" + String.valueOf(statusValue) + "]" + response;
            }

            byte[] buffer = null;
            try {
                Charset encoding = Charset.forName("US-ASCII");
                buffer = response.getBytes(encoding);
            } catch (Exception e) {
            }

            synchronized (readLock) {
                readLock.notify();
            }

            try {
                readBuffer.write(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Set and cleared only by enableHWTrigger and disableHWTrigger.
     */
    Boolean hwTriggerListenerAdded = false;

    /**
     * The listener is added once per connection. It is set on the UI thread, so partialView has
     * to still exist when that code runs.
     */
    private void enableHWTrigger(){
        if(!hwTriggerListenerAdded){
            hwTriggerListenerAdded = true;
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Volume keys start a scan when none is running and cancel one otherwise;
                    // other keys are left to the view.
                    hwTriggerListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // volume down / volume up keys act as the hardware trigger
                            if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isScanning is read when the post runs on the UI thread,
                                        // not when the key was pressed.
                                        if (!isScanning) {
                                            CameraConnector.this.attachScanner(false);
                                        } else {
                                            CameraConnector.this.cancelScanner();
                                        }
                                    }
                                });
                                return true;
                            }
                            return false;
                        }
                    };
                    // The container has to hold focus to receive key events, hence focusable in
                    // touch mode and requestFocus.
                    partialView.rlCameraContainer.setOnKeyListener(hwTriggerListener);
                    partialView.rlCameraContainer.setFocusableInTouchMode(true);
                    partialView.rlCameraContainer.requestFocus();
                }
            });
        }
    }

    /**
     * Clears hwTriggerListenerAdded, so enableHWTrigger attaches the listener again on the next
     * connect.
     */
    private void disableHWTrigger(){
        if(hwTriggerListenerAdded){
            partialView.rlCameraContainer.setOnKeyListener(null);
            hwTriggerListener = null;
            partialView.rlCameraContainer.setFocusableInTouchMode(false);
            hwTriggerListenerAdded = false;
        }
    }



    /**
     * Passes the uploaded bytes and their full length to PartialView for decoding.
     */
    private void scanImage(byte[] data) {
        partialView.scanImage(data, data.length);
    }

    /**
     * Handles one CRLF-terminated command line and appends its reply to readBuffer. A line without
     * the "||0:" or "||:" prefix gets no reply at all. LIVEIMG.SEND with valid numbers returns
     * early, because its reply is written later.
     */
    private void handleCommand(String command) {
        String commandParameter = "", parameter1 = "", parameter2 = "", parameter3 = "";
        String response;
        // Every completeCommand result is longer than this one-byte start value, which is how the
        // later length checks tell an answer apart.
        byte[] responseArray = new byte[1];

        // Upper-casing makes commands and parameters case-insensitive, and values echoed in
        // replies come back in upper case.
        String commandLine = command.toUpperCase();
        Log.d(CameraConnector.TAG, commandLine);
        if (commandLine.startsWith("||0:") || commandLine.startsWith("||:")) {

            commandLine = commandLine.startsWith("||0:") ? commandLine.substring(4) : commandLine.substring(3);


            // Example: after the prefix, "12;1>GET DEVICE.TYPE\r\n" gives group 1 "12", an empty
            // group 2 and group 3 "GET DEVICE.TYPE". The groups are greedy, so a later ";1" or ">"
            // in the line moves the split.
            final String regEx = "(.*);1(.*)>(.*)\\r\\n";

            final Pattern pattern = Pattern.compile(regEx);
            final Matcher matcher = pattern.matcher(commandLine);

            if (matcher.matches()) {

                int msgId = -1;
                try {
                    // A non-numeric id leaves -1, so the reply carries no id.
                    msgId = Integer.parseInt(matcher.group(1));
                } catch (Exception e) {
                }
                String cmdType = matcher.group(3);
                // Split on single spaces: "SET LIVEIMG.MODE 1" gives cmdType SET, commandParameter
                // LIVEIMG.MODE and parameter1 1. Words past the fifth are dropped, and a double
                // space yields an empty word.
                if (cmdType.contains(" ")) {
                    String[] words = cmdType.split(" ");
                    cmdType = words[0];
                    commandParameter = words.length > 1 ? words[1] : "";
                    parameter1 = words.length > 2 ? words[2] : "";
                    parameter2 = words.length > 3 ? words[3] : "";
                    parameter3 = words.length > 4 ? words[4] : "";
                }

                if (cmdType.equals("SET")) {
                    String val = commandBridge.run(cmdType, commandParameter, parameter1, parameter2, parameter3);
                    // "501": the command bridge did not handle the command
                    if (val == CommonData.EXTERNAL_IMPLEMENTATION) {
                        // Mode 0 leaves live image mode; any other value opens the preview with
                        // the decoder off. The reply is built before the UI thread runs either
                        // branch.
                        if (commandParameter.equals("LIVEIMG.MODE")) {
                            if (parameter1.equals("0")) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        closeScanner();
                                    }
                                });
                            } else {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        attachScanner(true);
                                    }
                                });

                            }

                            responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, "");

                        } else if (commandParameter.equals("DEVICE.TYPE")) {

                            // DEVICE.TYPE is answered on GET only, so setting it is rejected.
                            responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        } else {
                            responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    } else {
                        // Any other string from the bridge counts as success, with that string as
                        // the reply text.
                        switch (val) {
                            case CommonData.INVALID_COMMAND:
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case CommonData.INVALID_PARAM_OR_MISSING_FEATURE:
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, val);
                        }
                    }

                } else if (cmdType.equals("GET")) {
                    String val = commandBridge.run(cmdType, commandParameter, parameter1, parameter2, parameter3);

                    if (val == CommonData.EXTERNAL_IMPLEMENTATION) {
                        if (commandParameter.equals("DEVICE.TYPE")) {
                            responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
                        } else if (commandParameter.equals("BATTERY.CHARGE")) {
                            int percentage;
                            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            // Registering a null receiver for the sticky battery broadcast returns
                            // its last intent. Example: level 50 of scale 100 reports 50.
                            Intent batteryStatus = mContext.registerReceiver(null, ifilter);

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            float batteryPct = (float) (level / (float) scale * 100.0);
                            percentage = (int) batteryPct;
                            responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, String.valueOf(percentage));
                        } else

                            responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                    } else {
                        switch (val) {
                            case CommonData.INVALID_COMMAND:
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case CommonData.INVALID_PARAM_OR_MISSING_FEATURE:
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, val);
                        }
                    }

                } else if (cmdType.equals("BEEP")) {
                    // The reply is built first; the tones then play, one per loop pass.
                    responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, "");
                    if (toneGenerator == null)
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    for (int i = 0; i < numberOfBeeps; i++) {
                        switch (beepPitch) {
                            case 0:
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                break;
                            case 1:
                                toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                break;
                            case 2:
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                break;

                        }
                    }
                } else if (cmdType.equals("CONFIG.DEFAULT") || cmdType.equals("DEVICE.DEFAULT")) {

                    // CONFIG.DEFAULT resets with false and DEVICE.DEFAULT with true; both answer
                    // NO_ERROR.
                    if (cmdType.equals("CONFIG.DEFAULT")) {
                        commandBridge.resetSDK(false);
                    } else if (cmdType.equals("DEVICE.DEFAULT")) {
                        commandBridge.resetSDK(true);
                    }

                    responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, "");

                } else {

                    // Other commands are split at dots and only the first two parts are used.
                    // IMAGE.LOAD gives subParam IMAGE and subVal LOAD, while a dotless TRIGGER
                    // fills only subVal.
                    String subParam = "";
                    String subVal = "";

                    if (cmdType.contains(".")) {
                        String[] vals = cmdType.split("\\.");
                        subParam = vals.length > 0 ? vals[0] : "";
                        subVal = vals.length > 1 ? vals[1] : "";
                    } else {
                        subVal = cmdType;
                    }

                    Log.d(TAG, "OTHER COMMAND: [" + cmdType + "] VALUE: [" + commandParameter + "]");

                    if (subParam.equals("")) {
                        // TRIGGER ON starts a scan as the hardware trigger would. TRIGGER OFF
                        // cancels it and reports a bad read if one was running. Both replies are
                        // built before the UI work.
                        if (subVal.equals("TRIGGER")) {
                            if (commandParameter.equals("ON")) {
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, "");
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        attachScanner(false);
                                    }
                                });
                            } else if (commandParameter.equals("OFF")) {
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, "");
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelScanner();
                                    }
                                });
                            } else {
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    } else if (subParam.equals("IMAGE")) {
                        // Other IMAGE subcommands build no reply and fall through to
                        // INVALID_COMMAND.
                        if (subVal.equals("LOAD")) {

                            try {
                                // The stored size arms writeImpl to take the next non-command
                                // write of that length as image data.
                                expectedDataValue = Integer.parseInt(commandParameter);
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.NO_ERROR, "");

                            } catch (Exception e) {
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                            }
                        }
                    } else if (subParam.equals("LIVEIMG")) {
                        if (subVal.equals("SEND")) {

                            // A non-numeric or missing value leaves -1, which the range check
                            // below answers as a bad parameter.
                            int imgSize = -1, imgType = -1, imgQuality = -1;
                            try {
                                imgSize = Integer.parseInt(commandParameter);
                                imgType = Integer.parseInt(parameter1);
                                imgQuality = Integer.parseInt(parameter2);
                            } catch (NumberFormatException e) {
                            }

                            // Only types 0 (BMP) and 1 (JPEG) are accepted here even though
                            // processLiveImageConfig also
                            // handles 2 (PNG). Size 0..3 is a power-of-two downscale. The reply is
                            // written later, from the UI thread, so this returns without the usual
                            // response.
                            if (imgSize >= 0 && imgSize <= 3 && imgType >= 0 && imgType <= 1 && imgQuality >= 0 && imgQuality <= 100) {
                                returnLiveImage(msgId, imgSize, imgType, imgQuality);
                                return;
                            } else {
                                responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                    }
                }
                // no branch produced a response
                if (responseArray.length == 1) {
                    responseArray = completeCommand(msgId, DmccResponseStatusCode.INVALID_COMMAND, "");
                }

            } else {
                // A prefixed line that fails the pattern gets INVALID_COMMAND with no id.
                responseArray = completeCommand(-1, DmccResponseStatusCode.INVALID_COMMAND, "");
                Log.e(CameraConnector.TAG, "NO MATCH: [" + commandLine + "]");
            }
        }

        response = "";

        try {
            // The decoded text is only used for the log.
            response = new String(responseArray, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(CameraConnector.TAG, "Returned response: [" + response + "]");

        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (readBuffer) {
            try {
                // The one-byte placeholder is no reply, so nothing is written for it.
                if (responseArray.length > 1) readBuffer.write(responseArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every write is treated as either command text or image data. Text containing a command
     * prefix is split on CRLF, and each piece is handled with CRLF restored; an unterminated line
     * gets one appended. Example: two commands in one write give two handleCommand calls, and
     * split drops the empty tail after the last CRLF.
     */
    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {

        String data = "";

        try {
            data = new String(buffer , offset, count,encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (data.contains("||0:") || data.contains("||:")) {
            if (!data.contains("\r\n")) {
                handleCommand(data + "\r\n");

            } else {
                String[] lines = data.split("\r\n");
                for (int i = 0; i < lines.length; i++) {
                    handleCommand(lines[i] + "\r\n");
                }
            }
        } else if (expectedDataValue != -1) {
            // The match is on the whole array's length rather than count, and a write of another
            // size leaves the upload pending.
            if (expectedDataValue == buffer.length) {
                expectedDataValue = -1;
                scanImage(buffer);
            }
        }
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int size) {
        // Delegates to the base read with a timeout of 0.
        return read(buffer, offset, size, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int size, int timeout) {
        // Reads block on readLock for at most timeout ms per wait (10 ms when timeout is 0 or
        // negative) and loop until data arrives or readBufferPos is set to -1; with a positive
        // timeout the loop gives up once that time has passed and returns 0 (no data).
        if (size == 0) return 0;

        final long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        if (timeout <= 0) {
            timeout = 10;
        }

        int readLen;
        {
            try {
                do {
                    synchronized (readBuffer) {
                        // Checked under the readBuffer monitor before each attempt, so a
                        // disconnect ends even a wait with no time limit.
                        if (readBufferPos == -1) return -1;
                        readLen = feedBuffer(buffer, offset, size);
                        if (readLen > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }
                    synchronized (readLock) {
                        // The wait holds readLock only, so writers can append under readBuffer
                        // meanwhile; a notify or the end of the slice resumes the loop.
                        readLock.wait(timeout);
                    }
                } while (System.currentTimeMillis() < deadline);
                return 0;

            } catch (Exception e) {
                // An interrupt or other exception ends the read with -1.
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Index of the next unread byte in readBuffer; -1 after disconnect marks end of stream.
     */
    private int readBufferPos = 0;

    /**
     * Copies up to size unread bytes from a snapshot of readBuffer and advances readBufferPos.
     * Once all bytes are consumed, the buffer is reset and the position returns to 0. Example: 10
     * bytes buffered at position 4 with size 8 copies 6 and resets. An empty buffer returns 0.
     * Callers hold the readBuffer monitor.
     */
    private int feedBuffer(byte[] buffer, int offset, int size) {
        int readLen;

        byte[] buffered = readBuffer.toByteArray();
        if (readBufferPos + size <= buffered.length) {
            readLen = size;
        } else {
            readLen = buffered.length - readBufferPos;
        }

        System.arraycopy(buffered, readBufferPos, buffer, offset, readLen);
        readBufferPos += readLen;
        if (readBufferPos >= buffered.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }

        return readLen;
    }

    /**
     * Maps the scanner library's result type to the name written in the XML symbology element.
     * Several codes share a family name, and codes not listed give Unknown.
     */
    private String symbologyTypeToStringName(int type) {
        switch (type) {
            case 0:
                return "None";

            case 1:
                return "Data Matrix";

            case 2:
                return "Code 39";

            case 3:
            case 4:
            case 5:
            case 6:
                return "Databar";

            case 7:
            case 8:
            case 9:
            case 10:
                return "UPC/EAN";

            case 11:
            case 20:
                return "Code 128";

            case 12:
                return "PDF417";
            case 13:
            case 28:
                return "QR";

            case 14:
                return "AztecCode";

            case 15:
                return "Interleaved 2 of 5";

            case 16:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
                return "Code 25";

            case 17:
                return "Code 93";

            case 18:
                return "Codabar";

            case 19:
                return "DotCode";

            case 22:
                return "Code 11";

            case 23:
                return "MSI";

            case 29:
                return "MaxiCode";

            case 30:
                return "POSTNET";

            case 31:
                return "PLANET";

            case 32:
                return "USPS OneCode";

            case 33:
                return "British Post";

            case 34:
                return "Micro PDF417";

            default:
                return "Unknown";
        }
    }

}
