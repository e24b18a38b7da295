/*
 * Collects the static constants the rest of the app reads: integer request codes, string keys,
 * scanner and barcode mode names, visit status strings, file and directory names, analytics event
 * names and three shared date formatters. The formatters are the only objects here; they are built
 * once when the class loads and every caller shares them.
 */
package com.cysarel.appsecurity.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppConstants {

    /**
     * Request codes 1 through 15 each appear exactly once among the ints in this class, with 2
     * coming from RC_HANDLE_CAMERA_PERM. A new code needs a value outside 1–15, 123 and 9001 to
     * stay distinct from the rest.
     */
    public static final int ALL_PERMISSIONS_REQUEST = 10;
    /**
     * Pairs such as Visit and Visits differ only by their text. Both the side that stores a value
     * and the side that reads it should name these constants rather than retype the strings.
     */
    public static final String INTENT_PARAM_PHOTOS = "photos";
    public static final String INTENT_PARAM_VISIT = "Visit";
    public static final String INTENT_PARAM_VISITS = "Visits";
    public static final String INTENT_PARAM_HOUSE = "House";
    public static final String INTENT_PARAM_USE_OVERLAY = "UseOverlay";
    public static final String INTENT_PARAM_USER_ID = "UserId";
    public static final String INTENT_PARAM_COMPLEX_CAPTURE_ITEMS = "ComplexCaptureItems";
    public static final String INTENT_PARAM_COMPLEX = "Complex";
    public static final String INTENT_PARAM_VISIT_CAPTURE_ITEMS = "VisitCaptureItems";
    public static final String INTENT_PARAM_PASSCODE_LABEL = "PasscodeLabel";
    public static final String INTENT_PARAM_PASSCODE_HINT = "PasscodeHint";
    public static final String INTENT_PARAM_PASSCODE_TITLE = "PasscodeTitle";
    public static final String INTENT_PARAM_PASSCODE_RESULT = "PasscodeResult";
    public static final String INTENT_PARAM_CAPTURE_ITEM_TITLE = "CaptureItemTitle";
    public static final String INTENT_PARAM_BARCODE_RESULT = "BarcodeResult";
    public static final String INTENT_PARAM_BARCODE_TYPE = "BarcodeType";
    public static final String INTENT_PARAM_BARCODE_IS_QUICK_SCAN = "IsQuickScan";
    public static final String INTENT_PARAM_SIGNATUE_RESULT = "SignatureResult";
    public static final String INTENT_PARAM_EXITMATCH_RESULT = "ExitMatchResult";
    public static final String INTENT_PARAM_EXITMATCH_VISIT = "ExitMatchVisit";

    public static final String DEFAULT_IMAGE = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";

    public static final int QUICK_BARCODE_REQUEST = 6;
    public static final int LOCATION_REQUEST = 4;
    public static final int DESTINATION_REQUEST = 5;
    public static final int VISIT_REQUEST = 8;
    public static final int BARCODE_CAPTURE_REQUEST = 7;
    public static final int SETTINGS = 9;
    public static final int GALLERY_IMAGE_REQUEST = 1;
    public static final int CAMERA_IMAGE_REQUEST = 3;
    public static final int VISIT_CAPTURE_ITEMS_REQUEST = 11;
    public static final int SIGNATURE_REQUEST = 12;
    public static final int PREAPPROVAL_CODE_REQUEST = 13;
    public static final int EXIT_CODE_REQUEST = 14;
    public static final int SETTINGS_CODE_REQUEST = 15;
    public static final String SCAN_CHARLIE_QRCODE = "charlieQrCode";
    public static final String SCAN_CHARLIE_QUICK = "charlieQrCodeQuick";
    public static final String SCAN_DRIVER_LICENSE = "driver";
    public static final String SCAN_MOTOR_VEHICLE = "vehicle";
    /**
     * The last of these is named NONE but its value is Camera, so the text stored for the no-laser
     * choice is Camera.
     */
    public static final String LASER_SCANNER_ZEBRA = "Zebra";
    public static final String LASER_SCANNER_CHAINWAY = "Chainway";
    public static final String LASER_SCANNER_TEXT = "Text";
    public static final String LASER_SCANNER_NONE = "Camera";
    /**
     * These defaults are comma-separated strings rather than arrays, so using them as numbers
     * takes a split on commas and a parse of each part.
     */
    public static final String DEFAULT_TEMPERATURE_SCAN_CODES = "142";
    public static final String DEFAULT_RFID_SCAN_CODES = "";
    public static final String DEFAULT_LASER_SCAN_CODES = "139,66";
    public static final String APPROVED_STATUS = "approved";
    public static final String REJECTED_STATUS = "rejected";
    public static final String EXIT_STATUS = "exited";
    public static final String NOTMYVISIT_STATUS = "notmyvisit";
    public static final String NORESPONSE_STATUS = "noresponse";
    public static final String CHECKEDIN_STATUS = "checkedin";
    public static final String CHECKEDOUT_STATUS = "checkedout";
    public static final String PENDING_STATUS = "pending";
    /**
     * These four constants each carry a value equal to their own name, so renaming an identifier
     * leaves the string it holds unchanged.
     */
    public static final String DateTime = "DateTime";
    public static final String Time = "Time";
    public static final String Date2359 = "Date2359";
    public static final String Date0000 = "Date0000";
    public static final String CHARLIE_IMAGE_DIRECTORY = "CharlieImages";
    /**
     * This format takes one integer, e.g. String.format(CHARLIE_TEMP_FILE_NAME_FORMAT, 42) gives
     * 42.jpg.
     */
    public static final String CHARLIE_TEMP_FILE_NAME_FORMAT = "%d.jpg";
    public static final String CHARLIE_TEMP_IMAGE_DIRECTORY = "CharlieTempImages";
    public static final String CAMERA_ROTATION = "CameraRotation";
    public static final String CAMERA_DATA = "CameraData";
    public static final String CAMERA_RESULT_FILENAME = "CameraResultFileName";
    public static final String CAMERA_RESULT = "CameraResult";
    public static final String SHARED_PREFS_NAME = "SharedData";
    /**
     * HH is the 24-hour field (00–23), so two in the afternoon formats as 14:00 under
     * TIME_FORMATTER. Locale.getDefault() is read once at class load, so a later locale change
     * does not reach these formatters.
     */
    public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public static final DateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final DateFormat DATE_ONLY_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final int RC_HANDLE_GMS = 9001;
    public static final int RC_SIGN_IN = 123;
    public static final String DEV_DATABASE_URL = "https://YOUR_PROJECT_ID.firebaseio.com";
    public static final String ANALYTICS_BARCODE_START_SCAN = "BARCODE_START_SCAN";
    public static final String ANALYTICS_BARCODE_DECODE_SUCCESS = "BARCODE_DECODE_SUCCESS";
    public static final String ANALYTICS_BARCODE_READ_SUCCESS = "BARCODE_READ_SUCCESS";
    public static final int NOT_MY_VISIT_TIME = -48;
    public static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * This is an alias for RC_HANDLE_CAMERA_PERM with the same value 2, so the two names cannot be
     * told apart by value.
     */
    public static final int CAMERA_PERMISSIONS_REQUEST = RC_HANDLE_CAMERA_PERM;
}
