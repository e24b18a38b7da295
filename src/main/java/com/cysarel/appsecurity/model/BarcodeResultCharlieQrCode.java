/*
 * Scan result for a Charlie QR code that pairs a Visit with the decoded CharlieQrCode and travels
 * between components as a Parcelable. writeToParcel stores visit and then qrCode as Serializable
 * objects, and the private Parcel constructor reads them back in that same order, so the two must
 * change together. getMainInfo reports the visit registration rather than the inherited stored
 * value.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeResultCharlieQrCode extends BarcodeResult implements Parcelable {

    public static final Creator<BarcodeResultCharlieQrCode> CREATOR = new Creator<BarcodeResultCharlieQrCode>() {
        @Override
        public BarcodeResultCharlieQrCode createFromParcel(Parcel in) {
            return new BarcodeResultCharlieQrCode(in);
        }

        @Override
        public BarcodeResultCharlieQrCode[] newArray(int size) {
            return new BarcodeResultCharlieQrCode[size];
        }
    };

    private Visit visit;
    public Visit getVisit() { return visit; }
    public void setVisit(Visit visit) { this.visit = visit; }

    private CharlieQrCode qrCode;
    public CharlieQrCode getQrCode() {
        return qrCode;
    }
    public void setQrCode(CharlieQrCode qrCode) { this.qrCode = qrCode; }

    /**
     * Starts with empty Visit and CharlieQrCode objects, so a fresh result has non-null values for
     * both getters.
     */
    public BarcodeResultCharlieQrCode() {
        visit = new Visit();
        qrCode = new CharlieQrCode();
    }

    private BarcodeResultCharlieQrCode(Parcel in) {
        visit = (Visit)in.readSerializable();
        qrCode = (CharlieQrCode)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(visit);
        dest.writeSerializable(getQrCode());
    }

    @Override
    public String getMainInfo() {
        // Falls back to a fixed label when visit is null, for example after setVisit(null).
        if (visit == null) return "Qr Code Result";
        return visit.getRegistration();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
