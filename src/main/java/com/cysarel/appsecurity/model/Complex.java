/*
 * Settings of a complex read from a Firebase snapshot: name, id, web API key, feature flags for
 * image capture, driver and vehicle scanning, QR capture, exit and pre-approval use, plus capture
 * items, destination parameters and IoT device keys. As a Parcelable it carries only id, name, the
 * seven flags and webApiKey, so captureItems, parameters and iotDevices are null after
 * unparcelling. The Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class Complex implements Parcelable {
    public static final Creator CREATOR = new Creator() {
        @Override
        public Complex createFromParcel(Parcel in) {
            return new Complex(in);
        }

        @Override
        public Complex[] newArray(int size) {
            return new Complex[size];
        }
    };
    private Boolean captureImage;
    private Boolean allowMultipleImages;
    private Boolean scanDriver;
    private Boolean scanVehicle;
    private Boolean captureQrCode;
    private Boolean usesPreApproval;
    private String name;
    private String id;
    private String webApiKey;
    private List<ComplexCaptureItem> captureItems;
    private Boolean usesExit;
    private DestinationParameters parameters;
    private ArrayList<String> iotDevices;

    public ArrayList<String> getIotDevices() { return iotDevices; }
    public void setIotDevices(ArrayList<String> value) { this.iotDevices = value; }
    public DestinationParameters getParameters() { return parameters; }
    public void setParameters(DestinationParameters value) { this.parameters = value; }
    public Boolean getUsesExit() { return usesExit; }
    public void setUsesExit(Boolean value) { usesExit = value; }
    public String getId() { return id; }
    public void setId(String value) { this.id = value; }
    public String getName() { return name; }
    public void setName(String value) { this.name = value; }
    public Boolean getCaptureImage() { return captureImage; }
    public void setCaptureImage(Boolean value) { this.captureImage = value; }
    public Boolean getScanDriver() { return scanDriver; }
    public void setScanDriver(Boolean value) { this.scanDriver = value; }
    public Boolean getScanVehicle() { return scanVehicle; }
    public void setScanVehicle(Boolean value) { this.scanVehicle = value; }
    public Boolean getCaptureQrCode() { return captureQrCode; }
    public void setCaptureQrCode(Boolean value) { this.captureQrCode = value; }
    public List<ComplexCaptureItem> getCaptureItems() { return captureItems; }
    public void setCaptureItems(List<ComplexCaptureItem> value) { this.captureItems = value; }

    public Boolean getUsesPreApproval() { return usesPreApproval; }
    public void setUsesPreApproval(Boolean value) { this.usesPreApproval = value; }

    public Boolean getAllowMultipleImages() { return allowMultipleImages; }
    public void setAllowMultipleImages(Boolean value) { this.allowMultipleImages = value; }
    public String getWebApiKey() { return webApiKey; }
    public void setWebApiKey(String value) { this.webApiKey = value; }

    public Complex(DataSnapshot snapshot) {
        this.id = snapshot.getKey();
        this.name = ModelHelper.getString(snapshot, "name");
        this.captureImage = ModelHelper.getBoolean(snapshot, "captureImage");
        this.scanDriver = ModelHelper.getBoolean(snapshot, "scanDriver");
        this.scanVehicle = ModelHelper.getBoolean(snapshot, "scanVehicle");
        this.captureQrCode = ModelHelper.getBoolean(snapshot, "captureQrCode");
        this.usesExit = ModelHelper.getBoolean(snapshot, "usesExit");
        // Only usesPreApproval, allowMultipleImages and webApiKey are read with an explicit
        // fallback argument.
        this.usesPreApproval = ModelHelper.getBoolean(snapshot, "usesPreApproval", false);
        this.allowMultipleImages = ModelHelper.getBoolean(snapshot, "allowMultipleImages", false);
        this.webApiKey = ModelHelper.getString(snapshot, "webApiKey", "");

        // captureItems and iotDevices are non-null after this constructor, empty when their child
        // is missing, while parameters stays null without a "parameters" child.
        captureItems = new ArrayList<>();
        if (snapshot.hasChild("captureItems")) {
            for (DataSnapshot child : snapshot.child("captureItems").getChildren()) {
                captureItems.add(new ComplexCaptureItem(child));
            }
        }

        if (snapshot.hasChild("parameters")) {
            parameters = new DestinationParameters(snapshot.child("parameters"));
        }

        iotDevices = new ArrayList<>();
        if (snapshot.hasChild("iotDevices")) {
            for (DataSnapshot child : snapshot.child("iotDevices").getChildren()) {
                // Only the keys of the iotDevices children are kept; their values are ignored.
                iotDevices.add(child.getKey());
            }
        }
    }

    private Complex(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Indices follow the array order written in writeToParcel; any length other than 7 leaves
        // all seven flags null.
        boolean[] flags = in.createBooleanArray();
        if (flags.length == 7) {
            captureImage = flags[0];
            scanDriver = flags[1];
            scanVehicle = flags[2];
            captureQrCode = flags[3];
            usesExit = flags[4];
            usesPreApproval = flags[5];
            allowMultipleImages = flags[6];
        }
        webApiKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // Each Boolean is unboxed here, so every flag must be non-null before parcelling or
        // NullPointerException is thrown.
        dest.writeBooleanArray(new boolean[] {captureImage, scanDriver, scanVehicle, captureQrCode, usesExit, usesPreApproval, allowMultipleImages});
        dest.writeString(webApiKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
