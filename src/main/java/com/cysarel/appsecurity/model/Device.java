/*
 * Describes the phone running the app and its scanner tuning, built either fresh from the Android
 * context or from a stored Firebase record, and written back through toMap. Both constructors end
 * with getDeviceSettings. It fills in version and model, and it replaces the laser scan device and
 * camera2 choice with the values kept in shared preferences, so those two always come from local
 * preferences rather than the record. toMap writes only part of this state back.
 */
package com.cysarel.appsecurity.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class Device {
    private String id;
    private String description;
    private String charlieVersion;
    private String model;
    private Boolean thirdPartyScanner;
    private String exitCode;
    private String settingsCode;
    private Integer exposureInterval;
    private Integer focusInterval;
    private String laserScanDevice;
    private Boolean camera2Api;
    private Float barcodeScanQuality;
    private Long lastUpdateDate;

    /**
     * Used when no stored record is at hand. The id is the Android secure ANDROID_ID, tuning
     * starts from fixed defaults, and lastUpdateDate stays null.
     */
    public Device(Context context) {
        this.id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.description = "";
        this.thirdPartyScanner = false;
        this.exitCode = "21478";
        this.settingsCode = "21478";
        this.exposureInterval = 3000;
        this.focusInterval = 500;
        // getDeviceSettings overwrites this value at once, and camera2Api below as well.
        this.laserScanDevice = "Camera";
        this.camera2Api = false;
        this.barcodeScanQuality = 1.8f;

        getDeviceSettings(context);
    }

    /**
     * The record's key becomes the id, and missing tuning values fall back to the defaults shown;
     * focus falls back to 200 here, against 500 in the other constructor. laserScanDevice and
     * camera2Api are not read from the record.
     */
    public Device(DataSnapshot snapshot, Context context) {
        this.id = snapshot.getKey();
        this.description = ModelHelper.getString(snapshot, "description");
        this.thirdPartyScanner = ModelHelper.getBoolean(snapshot, "thirdPartyScanner", false);
        this.exitCode = ModelHelper.getString(snapshot, "exitCode");
        this.settingsCode = ModelHelper.getString(snapshot, "settingsCode");
        this.exposureInterval = ModelHelper.getInt(snapshot, "exposureInterval", 3000);
        this.focusInterval = ModelHelper.getInt(snapshot, "focusInterval", 200);
        this.lastUpdateDate = ModelHelper.getLong(snapshot, "lastUpdateDate");
        this.barcodeScanQuality = ModelHelper.getFloat(snapshot, "barcodeScanQuality", 1.8f);

        getDeviceSettings(context);
    }

    /**
     * Must run after the field assignments in each constructor, since it overwrites
     * laserScanDevice and camera2Api.
     */
    private void getDeviceSettings(Context context) {
        this.charlieVersion = "2.16.05";
        this.model = Build.MODEL;

        this.laserScanDevice = SharedPreferenceHelper.getLaserScanDevice(context);
        this.camera2Api = SharedPreferenceHelper.getUseCamera2(context);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();

        // Description is sent only when non-empty, and it must be non-null for this check to run.
        if (!getDescription().isEmpty()) result.put("description", getDescription());

        // The id, third-party scanner flag, exit code and settings code are not included, so
        // changes to them are not written through this map.
        result.put("exposureInterval", getExposureInterval());
        result.put("focusInterval", getFocusInterval());
        result.put("laserScanDevice", getLaserScanDevice());
        result.put("camera2Api", getCamera2Api());
        result.put("barcodeScanQuality", getBarcodeScanQuality());
        // Version and model are written from the constant and Build.MODEL, not from the fields, so
        // setCharlieVersion and setModel do not affect the map.
        result.put("charlieVersion", "2.16.05");
        result.put("model", Build.MODEL);
        // ServerValue.TIMESTAMP is a placeholder that Firebase Realtime Database replaces with the
        // server's time when the map is written.
        result.put("lastUpdateDate", ServerValue.TIMESTAMP);

        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCharlieVersion() {
        return charlieVersion;
    }

    public void setCharlieVersion(String charlieVersion) {
        this.charlieVersion = charlieVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Boolean getThirdPartyScanner() {
        return thirdPartyScanner;
    }

    public void setThirdPartyScanner(Boolean thirdPartyScanner) {
        this.thirdPartyScanner = thirdPartyScanner;
    }

    public String getExitCode() {
        return exitCode;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }

    public String getSettingsCode() {
        return settingsCode;
    }

    public void setSettingsCode(String settingsCode) {
        this.settingsCode = settingsCode;
    }

    public Integer getExposureInterval() {
        return exposureInterval;
    }

    public void setExposureInterval(Integer exposureInterval) {
        this.exposureInterval = exposureInterval;
    }

    public Integer getFocusInterval() {
        return focusInterval;
    }

    public void setFocusInterval(Integer focusInterval) {
        this.focusInterval = focusInterval;
    }

    public String getLaserScanDevice() {
        return laserScanDevice;
    }

    public void setLaserScanDevice(String laserScanDevice) {
        this.laserScanDevice = laserScanDevice;
    }

    public Boolean getCamera2Api() {
        return camera2Api;
    }

    public void setCamera2Api(Boolean camera2Api) {
        this.camera2Api = camera2Api;
    }

    public Float getBarcodeScanQuality() {
        return barcodeScanQuality;
    }

    public void setBarcodeScanQuality(Float barcodeScanQuality) {
        this.barcodeScanQuality = barcodeScanQuality;
    }
}
