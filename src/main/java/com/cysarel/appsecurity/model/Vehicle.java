/*
 * Holds one vehicle's descriptive strings and an expiry flag, and moves it between three forms: a
 * Firebase snapshot read in a constructor, an Android Parcel, and a map from toMap for writing to
 * the database. writeToParcel writes the Parcel, and CREATOR uses the Parcel constructor to read
 * it back. That constructor reads the fields in exactly the order writeToParcel writes them, so
 * the two must change together.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Vehicle implements Serializable, Parcelable {
    private String registration;
    private String make;
    private String model;
    private String license;
    private String vin;
    private String colour;
    /**
     * False unless the snapshot, the Parcel or setExpired says otherwise.
     */
    private Boolean isExpired = false;

    /**
     * Every string starts empty, and toMap treats an empty string as absent, so a new vehicle maps
     * to just the expiry flag.
     */
    public Vehicle(){
        registration = "";
        make = "";
        model = "";
        license = "";
        vin = "";
        colour = "";
    }

    public Vehicle(DataSnapshot vehicle){
        registration = ModelHelper.getString(vehicle, "registration");
        make = ModelHelper.getString(vehicle, "make");
        model = ModelHelper.getString(vehicle, "model");
        license = ModelHelper.getString(vehicle, "license");
        vin = ModelHelper.getString(vehicle, "vin");
        colour = ModelHelper.getString(vehicle, "colour");
        isExpired = ModelHelper.getBoolean(vehicle, "isExpired");
    }

    public Vehicle(Parcel in){
        registration = in.readString();
        make = in.readString();
        model = in.readString();
        license = in.readString();
        vin = in.readString();
        colour = in.readString();

        // The flag travels as a one-element boolean array that matches the writeBooleanArray call
        // in writeToParcel. Reading into an array pre-sized to one needs the written array to have
        // that same length.
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        setExpired(flags[0]);
    }

    /**
     * Android uses this to rebuild Vehicle objects, and arrays of them, from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(registration);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(license);
        dest.writeString(vin);
        dest.writeString(colour);
        dest.writeBooleanArray(new boolean[] {getExpired()});
    }

    /**
     * Builds a database map that holds only the non-empty strings. A vehicle with only
     * registration "CA123" set gives {registration=CA123, isExpired=false}.
     */
    public Map<String, Object> toMap (){
        Map<String, Object> vehicle = new HashMap<>();

        if(!getRegistration().equals("")){
            vehicle.put("registration", getRegistration());
        }
        if(!getMake().equals("")){
            vehicle.put("make", getMake());
        }
        if(!getModel().equals("")){
            vehicle.put("model", getModel());
        }
        if(!getLicense().equals("")){
            vehicle.put("license", getLicense());
        }
        if(!getVin().equals("")){
            vehicle.put("vin", getVin());
        }
        if(!getColour().equals("")){
            vehicle.put("colour", getColour());
        }

        // The flag is written unconditionally, so the map always has at least this one entry.
        vehicle.put("isExpired", getExpired());
        return vehicle;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public Boolean getExpired() {
        return isExpired;
    }

    public void setExpired(Boolean expired) {
        isExpired = expired;
    }
}
