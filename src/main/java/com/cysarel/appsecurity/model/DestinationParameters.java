/*
 * Holds five yes/no settings for a destination, read from a Firebase snapshot and passed between
 * Android components as a Parcel. The parcel form is a single five-element boolean array with a
 * fixed index order: sendSms, autoApproveVisit, canViewImages, useCheckOutCheckIn, useNotMyVisit.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class DestinationParameters implements Parcelable {
    private Boolean sendSms;
    private Boolean autoApproveVisit;
    private Boolean canViewImages;
    private Boolean useCheckOutCheckIn;
    private Boolean useNotMyVisit;

    public Boolean getSendSms() {
        return sendSms;
    }

    public void setSendSms(Boolean sendSms) {
        this.sendSms = sendSms;
    }

    public Boolean getAutoApproveVisit() {
        return autoApproveVisit;
    }

    public void setAutoApproveVisit(Boolean autoApproveVisit) {
        this.autoApproveVisit = autoApproveVisit;
    }

    public Boolean getCanViewImages() {
        return canViewImages;
    }

    public void setCanViewImages(Boolean canViewImages) {
        this.canViewImages = canViewImages;
    }

    public Boolean getUseCheckOutCheckIn() {
        return useCheckOutCheckIn;
    }

    public void setUseCheckOutCheckIn(Boolean useCheckOutCheckIn) {
        this.useCheckOutCheckIn = useCheckOutCheckIn;
    }

    public Boolean getUseNotMyVisit() {
        return useNotMyVisit;
    }

    public void setUseNotMyVisit(Boolean useNotMyVisit) {
        this.useNotMyVisit = useNotMyVisit;
    }

    /**
     * Each flag is read through ModelHelper.getBoolean with no fallback given, so that helper
     * decides what an absent key yields.
     */
    public DestinationParameters(DataSnapshot snapshot) {
        setSendSms(ModelHelper.getBoolean(snapshot, "sendSms"));
        setAutoApproveVisit(ModelHelper.getBoolean(snapshot, "autoApproveVisit"));
        setCanViewImages(ModelHelper.getBoolean(snapshot, "canViewImages"));
        setUseCheckOutCheckIn(ModelHelper.getBoolean(snapshot, "useCheckOutCheckIn"));
        setUseNotMyVisit(ModelHelper.getBoolean(snapshot, "useNotMyVisit"));
    }

    public DestinationParameters(Parcel parcel) {
        // readBooleanArray fills an array sized by the caller and expects the written length to
        // match, so it is sized five to mirror writeToParcel. Adding a flag means changing both
        // sides together.
        boolean[] flags = new boolean[5];
        parcel.readBooleanArray(flags);
        setSendSms(flags[0]);
        setAutoApproveVisit(flags[1]);
        setCanViewImages(flags[2]);
        setUseCheckOutCheckIn(flags[3]);
        setUseNotMyVisit(flags[4]);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DestinationParameters createFromParcel(Parcel parcel) {
            return new DestinationParameters(parcel);
        }

        @Override
        public DestinationParameters[] newArray(int size) {
            return new DestinationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Building the primitive array unboxes each getter, so every flag must be non-null before
        // the object is parcelled. The element order here defines the indexes the parcel
        // constructor reads.
        parcel.writeBooleanArray(new boolean[]{getSendSms(), getAutoApproveVisit(), getCanViewImages(), getUseCheckOutCheckIn(), getUseNotMyVisit()});
    }
}
