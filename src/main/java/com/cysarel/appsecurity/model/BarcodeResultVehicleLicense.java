/*
 * Scan result for a vehicle license that wraps a Vehicle and travels between components as a
 * Parcelable. The vehicle is written as one Serializable, which the private Parcel constructor
 * reads back.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeResultVehicleLicense extends BarcodeResult implements Parcelable {

    public static final Creator<BarcodeResultVehicleLicense> CREATOR = new Creator<BarcodeResultVehicleLicense>() {
        @Override
        public BarcodeResultVehicleLicense createFromParcel(Parcel in) {
            return new BarcodeResultVehicleLicense(in);
        }

        @Override
        public BarcodeResultVehicleLicense[] newArray(int size) {
            return new BarcodeResultVehicleLicense[size];
        }
    };

    private Vehicle vehicle;
    public Vehicle getVehicle() { return vehicle; }
    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public String getMainInfo() { return vehicle.getRegistration(); }

    public BarcodeResultVehicleLicense() {
        // An empty Vehicle lets getMainInfo run before setVehicle is called.
        vehicle = new Vehicle();
    }

    private BarcodeResultVehicleLicense(Parcel in) {
        vehicle = (Vehicle)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(vehicle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
