/*
 * Scan result for a driver license, holding the Visitor read from the barcode and an expiry flag,
 * and parcelled by writing the visitor as one Serializable. The setter, the Parcel constructor and
 * getMainInfo all take the main info from the visitor's name.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeResultDriverLicense extends BarcodeResult implements Parcelable {

    public static final Creator<BarcodeResultDriverLicense> CREATOR = new Creator<BarcodeResultDriverLicense>() {
        @Override
        public BarcodeResultDriverLicense createFromParcel(Parcel in) {
            return new BarcodeResultDriverLicense(in);
        }

        @Override
        public BarcodeResultDriverLicense[] newArray(int size) {
            return new BarcodeResultDriverLicense[size];
        }
    };

    /**
     * Not written to the parcel, so it reads back as false after unparcelling.
     */
    private boolean isExpired;
    public boolean isExpired() { return isExpired; }
    public void setExpired(boolean expired) { isExpired = expired; }

    private Visitor visitor;
    public Visitor getVisitor() {
        return visitor;
    }
    public void setVisitor(Visitor visitor) {
        this.visitor = visitor;
        // The argument is dereferenced here, so passing null throws NullPointerException.
        setMainInfo(this.visitor.getName());
    }

    @Override
    public String getMainInfo() { return visitor.getName(); }

    public BarcodeResultDriverLicense() {
        visitor = new Visitor();
        setMainInfo("");
    }

    private BarcodeResultDriverLicense(Parcel in) {
        visitor = (Visitor)in.readSerializable();
        setMainInfo(visitor.getName());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(visitor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
