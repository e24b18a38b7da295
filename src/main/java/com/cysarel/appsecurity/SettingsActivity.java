/*
 * Lets the user view and change app settings: camera options, scanner device and key codes, theme,
 * sorting and the user's first name. onCreate wires each control so that a change is written at
 * once through SharedPreferenceHelper and, for device-related values, also pushed to the device
 * object of the security service. getCameraOptions must run before getSettings, because
 * getSettings reads the two support flags it sets. bindUI runs only after the security service
 * connects, because it reads the logged-on user. onPause writes a changed first name to Firebase
 * and saves the device.
 */
package com.cysarel.appsecurity;

import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.CameraResolution;
import com.cysarel.appsecurity.phone.BaseActivity;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = "SettingsActivity";

    private Switch radUseFlash;
    /**
     * The boxed flags hold the values loaded by getSettings. The click listeners flip them and
     * then set the switch to match, so the field, not the switch state, is what gets saved.
     */
    private Boolean mUseFlash;
    private Switch radUseBinaryScan;
    private Boolean mUseBinaryScan;
    private Switch radSortByNumber;
    private Boolean mSortByHouseNumber;
    private Switch radUseLightTheme;
    private Boolean mUseLightTheme;
    private Switch radUseCamera2;
    private Boolean mUseCamera2;
    private EditText txtExposureInterval;
    private Integer mExposureInterval;
    private Spinner spinLaserScanDevice;
    private String mLaserScanDevice;
    /**
     * Fixed choices for the laser scan device spinner; bindUI selects the entry equal to the
     * stored name.
     */
    private List<String> mLaserScannerDevices = new ArrayList<>(Arrays.asList("Camera", "Text", "Chainway", "Zebra"));
    private ArrayAdapter<String> mAdapterLaserScanDevices;
    private EditText txtFocusInterval;
    private Integer mFocusInterval;
    private EditText txtUserName;
    private TextView txtVersion;
    private Spinner spinCameraPictureResolution;
    private CameraResolution mPictureResolution;
    private EditText txtBarcodeScanQuality;
    private Float mBarcodeScanQuality;
    private EditText txtLaserScanKeyCodes;
    private String mLaserScanKeyCodes;
    private EditText txtRfIdKeyCodes;
    private String mRfIdKeyCodes;
    private EditText txtTemperatureScanKeyCodes;
    private String mTemperatureScanKeyCodes;

    /**
     * Set by getCameraOptions from the camera's parameters; both are false when no camera
     * parameters could be read.
     */
    private Boolean mAutoFocusSupported;
    private Boolean mExposureSupported;
    private ArrayAdapter<CameraResolution> mPictureResolutionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflated below uses it.
        if (SharedPreferenceHelper.getUseLightTheme(this))
            setTheme(R.style.AppTheme_Light);
        else
            setTheme(R.style.AppTheme_Dark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setTitle("Settings");

        spinCameraPictureResolution = findViewById(R.id.settingsPictureResolution);
        spinLaserScanDevice = findViewById(R.id.settingsLaserScanDevice);
        radUseFlash = findViewById(R.id.settingsUseFlash);
        radUseBinaryScan = findViewById(R.id.settingsUseBinaryLaser);
        radSortByNumber = findViewById(R.id.settingsSortByHouseNumber);
        radUseLightTheme = findViewById(R.id.settingsUseLightTheme);
        radUseCamera2 = findViewById(R.id.settingsUseCamera2);
        txtExposureInterval = findViewById(R.id.settingsExposureInterval);
        txtFocusInterval = findViewById(R.id.settingsFocusInterval);
        txtUserName = findViewById(R.id.settingsUserName);
        txtVersion = findViewById(R.id.settingsVersion);
        txtBarcodeScanQuality = findViewById(R.id.settingsBarcodeScanQuality);
        txtLaserScanKeyCodes = findViewById(R.id.settingsLaserScanKeyCodes);
        txtRfIdKeyCodes = findViewById(R.id.settingsRfidKeyCodes);
        txtTemperatureScanKeyCodes = findViewById(R.id.settingsTemperatureKeyCodes);

        // Setup laser scan device dropdown
        mAdapterLaserScanDevices = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mLaserScannerDevices);
        // Inside the anonymous listeners below, this refers to the listener, so the activity is
        // captured here for the preference calls and toasts.
        SettingsActivity self = this;
        spinLaserScanDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection is stored in preferences and applied to the service's device
                // right away.
                String selection = (String) parent.getSelectedItem();
                SharedPreferenceHelper.setLaserScanDevice(self, selection);
                getSecurityServiceInterface().getDevice().setLaserScanDevice(selection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinLaserScanDevice.setAdapter(mAdapterLaserScanDevices);

        spinCameraPictureResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CameraResolution selection = (CameraResolution) parent.getSelectedItem();
                // The resolution is only stored in preferences; unlike the scanner device, it is
                // not sent to the service's device here.
                SharedPreferenceHelper.setPictureResolution(self, selection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        radUseFlash.setOnClickListener((View v) -> {
            // The field flips first and the switch is then set from it, so what is saved and what
            // is shown stay in step.
            mUseFlash = !mUseFlash;
            radUseFlash.setChecked(mUseFlash);
            SharedPreferenceHelper.saveUseFlash(self, mUseFlash);
        });

        radUseBinaryScan.setOnClickListener((View v) -> {
            mUseBinaryScan = !mUseBinaryScan;
            radUseBinaryScan.setChecked(mUseBinaryScan);
            SharedPreferenceHelper.saveUseBinaryScan(self, mUseBinaryScan);
        });

        radSortByNumber.setOnClickListener((View v) -> {
            mSortByHouseNumber = !mSortByHouseNumber;
            radSortByNumber.setChecked(mSortByHouseNumber);
            SharedPreferenceHelper.setSortByHouseNumber(self, mSortByHouseNumber);
        });

        radUseLightTheme.setOnClickListener((View v) -> {
            mUseLightTheme = !mUseLightTheme;
            radUseLightTheme.setChecked(mUseLightTheme);
            SharedPreferenceHelper.setUseLightTheme(self, mUseLightTheme);
        });

        radUseCamera2.setOnClickListener((View v) -> {
            mUseCamera2 = !mUseCamera2;
            radUseCamera2.setChecked(mUseCamera2);
            SharedPreferenceHelper.setUseCamera2(self, mUseCamera2);
            // Besides the preference, the camera API choice is sent to the service's device
            // immediately.
            getSecurityServiceInterface().getDevice().setCamera2Api(mUseCamera2);
        });

        txtExposureInterval.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try {
                    // This runs on every edit, so typing "1500" one digit at a time toasts for "1"
                    // and "15", then saves 150 and finally 1500. Zero is accepted too. An empty
                    // field makes parseInt throw, and its message is shown in a toast.
                    Integer interval = Integer.parseInt(txtExposureInterval.getText().toString());
                    if (interval == 0 || (interval >= 100 && interval <= 5000)) {
                        SharedPreferenceHelper.setCameraExposureInterval(self, interval);
                        mExposureInterval = interval;
                        getSecurityServiceInterface().getDevice().setExposureInterval(mExposureInterval);
                    }
                    else {
                        Toast.makeText(self, "Exposure value must be between 100 and 5000", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(self, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        txtFocusInterval.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try {
                    // Works like the exposure check but with a floor of 500: typing "800" toasts
                    // for "8" and "80" and then saves 800. Zero is also accepted.
                    Integer interval = Integer.parseInt(txtFocusInterval.getText().toString());
                    if (interval == 0 || (interval >= 500 && interval <= 5000)) {
                        SharedPreferenceHelper.setCameraFocusInterval(self, interval);
                        mFocusInterval = interval;
                        getSecurityServiceInterface().getDevice().setFocusInterval(mFocusInterval);
                    }
                    else {
                        Toast.makeText(self, "Focus value must be between 500 and 5000", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(self, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        txtBarcodeScanQuality.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try {
                    // Any text Float.parseFloat accepts is saved and sent to the device, with no
                    // range check; text that does not parse shows the exception message in a
                    // toast.
                    Float quality = Float.parseFloat(txtBarcodeScanQuality.getText().toString());
                    SharedPreferenceHelper.setBarcodeScanQuality(self, quality);
                    mBarcodeScanQuality = quality;
                    getSecurityServiceInterface().getDevice().setBarcodeScanQuality(mBarcodeScanQuality);
                }
                catch (Exception e) {
                    Toast.makeText(self, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        txtLaserScanKeyCodes.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try {
                    // Key codes are stored as the raw text, with no parsing or checks here; the
                    // same holds for the RFID and temperature fields below.
                    SharedPreferenceHelper.setLaserScanKeyCodes(self, txtLaserScanKeyCodes.getText().toString());
                    mLaserScanKeyCodes = txtLaserScanKeyCodes.getText().toString();
                }
                catch (Exception e) {
                    Toast.makeText(self, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        txtRfIdKeyCodes.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try {
                    SharedPreferenceHelper.setRfidKeyCodes(self, txtRfIdKeyCodes.getText().toString());
                    mRfIdKeyCodes = txtRfIdKeyCodes.getText().toString();
                }
                catch (Exception e) {
                    Toast.makeText(self, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        txtTemperatureScanKeyCodes.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try {
                    SharedPreferenceHelper.setTemperatureKeyCodes(self, txtTemperatureScanKeyCodes.getText().toString());
                    mTemperatureScanKeyCodes = txtTemperatureScanKeyCodes.getText().toString();
                }
                catch (Exception e) {
                    Toast.makeText(self, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // getCameraOptions sets mAutoFocusSupported and mExposureSupported, which getSettings
        // unboxes in its conditionals, so swapping these two calls would throw on a null Boolean.
        getCameraOptions();
        getSettings();
    }

    @Override
    protected void onSecurityServiceConnected() {
        super.onSecurityServiceConnected();
        // bindUI reads the logged-on user from the service, so loaded values are shown only once
        // it is connected. Until then the controls keep their layout defaults.
        bindUI();
    }

    @Override
    protected void onPause() {
        try {
            // A first name is written to /users/<uid>/firstName in Firebase only when it differs
            // from the logged-on user's current one. Any exception is logged, and super.onPause
            // still runs.
            if (!txtUserName.getText().toString().equals(getSecurityServiceInterface().getLoggedOnUser().getFirstName())) {
                String uid = getSecurityServiceInterface().getLoggedOnUser().getId();
                FirebaseDatabase.getInstance().getReference("/users/" + uid + "/firstName").setValue(txtUserName.getText().toString());
            }
            // The device object, changed by the listeners above, is saved on every pause.
            getSecurityServiceInterface().saveDevice();
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        super.onPause();
    }

    /**
     * setChecked does not fire the click listeners, but the setText calls below do fire the
     * watchers added in onCreate. As a result, each loaded value is validated again and written
     * back to preferences and the device.
     */
    private void bindUI() {
        radUseFlash.setChecked(mUseFlash);
        radUseBinaryScan.setChecked(mUseBinaryScan);
        radSortByNumber.setChecked(mSortByHouseNumber);
        radUseLightTheme.setChecked(mUseLightTheme);
        radUseCamera2.setChecked(mUseCamera2);

        // Set Picture resolution
        int count = mPictureResolutionAdapter.getCount();
        // There is no break, so if several entries match the stored size the last one wins. With
        // no match, the spinner keeps its current selection.
        for (int index = 0; index < count; index++) {
            CameraResolution item = mPictureResolutionAdapter.getItem(index);
            if (item != null && item.getWidth() == mPictureResolution.getWidth() && item.getHeight() == mPictureResolution.getHeight()) {
                spinCameraPictureResolution.setSelection(index);
            }
        }

        // Set others
        txtFocusInterval.setText(String.format(Locale.getDefault(), "%d", mFocusInterval));
        // When autofocus or exposure is unsupported, getSettings loaded 0, so the disabled field
        // shows "0".
        if (!mAutoFocusSupported) {
            txtFocusInterval.setEnabled(false);
        }
        txtExposureInterval.setText(String.format(Locale.getDefault(), "%d", mExposureInterval));
        if (!mExposureSupported) {
            txtExposureInterval.setEnabled(false);
        }
        txtUserName.setText(getSecurityServiceInterface().getLoggedOnUser().getFirstName());
        txtVersion.setText("2.16.05");
        // "%f" formats with a point whatever the device's locale, since Float.parseFloat in the
        // watcher does not accept a comma.
        txtBarcodeScanQuality.setText(String.format(Locale.US, "%f", mBarcodeScanQuality));

        // Set laser scan device
        count = mAdapterLaserScanDevices.getCount();
        // A stored name that is not one of the four choices selects nothing here, leaving the
        // spinner as it was.
        for (int index = 0; index < count; index++) {
            String item = mAdapterLaserScanDevices.getItem(index);
            if (item != null && item.equals(mLaserScanDevice)) {
                spinLaserScanDevice.setSelection(index);
            }
        }

        txtRfIdKeyCodes.setText(mRfIdKeyCodes);
        txtLaserScanKeyCodes.setText(mLaserScanKeyCodes);
        txtTemperatureScanKeyCodes.setText(mTemperatureScanKeyCodes);
    }

    /**
     * Loads every setting from preferences into the fields. The focus and exposure intervals are
     * forced to 0 when the camera lacks that feature; for example, without FOCUS_MODE_AUTO the
     * stored focus interval is ignored.
     */
    private void getSettings() {
        mUseFlash = SharedPreferenceHelper.getUseFlash(this);
        mUseBinaryScan = SharedPreferenceHelper.getUseBinaryScan(this);
        mSortByHouseNumber = SharedPreferenceHelper.getSortByHouseNumber(this);
        mUseLightTheme = SharedPreferenceHelper.getUseLightTheme(this);
        mPictureResolution = SharedPreferenceHelper.getPictureResolution(this);
        mUseCamera2 = SharedPreferenceHelper.getUseCamera2(this);
        mFocusInterval = mAutoFocusSupported ? SharedPreferenceHelper.getCameraFocusInterval(this) : 0;
        mExposureInterval = mExposureSupported ? SharedPreferenceHelper.getCameraExposureInterval(this) : 0;
        mLaserScanDevice = SharedPreferenceHelper.getLaserScanDevice(this);
        mBarcodeScanQuality = SharedPreferenceHelper.getBarcodeScanQuality(this);
        mLaserScanKeyCodes = SharedPreferenceHelper.getLaserScanKeyCodes(this);
        mRfIdKeyCodes = SharedPreferenceHelper.getRfidKeyCodes(this);
        mTemperatureScanKeyCodes = SharedPreferenceHelper.getTemperatureKeyCodes(this);
    }

    /**
     * Opens the first back-facing camera only long enough to read its parameters, and releases it
     * in finally so it is not held while the screen is open. It then fills the resolution spinner
     * and sets the two support flags.
     */
    private void getCameraOptions() {
        // Without a back camera, or with the camera held by another app, open returns null or
        // throws: the list stays empty and no camera feature counts as supported.
        Camera camera = null;
        Camera.Parameters cameraParams = null;
        try {
            camera = Camera.open();
            if (camera != null) cameraParams = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera not available: " + e.getMessage());
        } finally {
            if (camera != null) camera.release();
        }
        // Without parameters the list is empty, so the resolution spinner gets no entries.
        List<Camera.Size> pictureResolutions = cameraParams != null ? cameraParams.getSupportedPictureSizes() : new ArrayList<>();
        List<CameraResolution> resolutions = new ArrayList<>();
        for (int index = 0; index < pictureResolutions.size(); index++) {
            resolutions.add(new CameraResolution(pictureResolutions.get(index).width, pictureResolutions.get(index).height));
        }

        // The order comes from CameraResolution's own natural comparison.
        Collections.sort(resolutions);

        mPictureResolutionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, resolutions);
        mPictureResolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCameraPictureResolution.setAdapter(mPictureResolutionAdapter);
        mPictureResolutionAdapter.notifyDataSetChanged();

        mAutoFocusSupported = cameraParams != null && cameraParams.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
        // Exposure counts as supported when the compensation range is not 0 to 0. For example, a
        // minimum of -2 and a maximum of 2 give true, while 0 and 0 mean there is no exposure
        // control.
        mExposureSupported = cameraParams != null && (cameraParams.getMinExposureCompensation() != 0 || cameraParams.getMaxExposureCompensation() != 0);
    }
}
