/*
 * Extends a capture item with a capture type and a comma-separated options list, built from
 * explicit values, a Firebase snapshot or an Android Parcel. The parcel constructor and
 * writeToParcel must stay in step, and both use this order: sequence number, id, title, capture
 * type, options list, then a one-element mandatory flag array.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class ComplexCaptureItem extends CaptureItem implements Parcelable {
    private String captureType;
    private String optionsList;

    public String getCaptureType() {
        return captureType;
    }

    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }

    public String getOptionsList() {
        return optionsList;
    }

    public void setOptionsList(String optionsList) {
        this.optionsList = optionsList;
    }

    /**
     * Splits the stored list on commas without trimming, so "Yes, No" gives "Yes" and " No".
     * String.split drops trailing empty parts, so "a,b," gives two options, and an empty list
     * gives one empty option. The list must be set before this is called.
     */
    public String[] getOptions() {
        return optionsList.split(",");
    }

    public ComplexCaptureItem(String id, String captureType, String optionsList, int sequenceNo) {
        // The id is the title too, as for a bare entry read from a snapshot.
        super(id, sequenceNo);
        setCaptureType(captureType);
        setOptionsList(optionsList);
        setId(id);
    }

    public ComplexCaptureItem(DataSnapshot snapshot) {
        super(snapshot);

        setCaptureType(ModelHelper.getString(snapshot, "captureType"));
        setOptionsList(ModelHelper.getString(snapshot, "optionsList"));
    }

    public ComplexCaptureItem(Parcel parcel) {
        setSequenceNo(parcel.readInt());
        setId(parcel.readString());
        setTitle(parcel.readString());
        setCaptureType(parcel.readString());
        setOptionsList(parcel.readString());
        // createBooleanArray returns an array of whatever length was written, and only a length of
        // exactly one is used. With any other length the mandatory flag keeps its default.
        boolean[] flags = parcel.createBooleanArray();
        if (flags.length == 1) {
            setIsMandatory(flags[0]);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ComplexCaptureItem createFromParcel(Parcel parcel) {
            return new ComplexCaptureItem(parcel);
        }

        @Override
        public ComplexCaptureItem[] newArray(int size) {
            return new ComplexCaptureItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(getSequenceNo());
        parcel.writeString(getId());
        parcel.writeString(getTitle());
        parcel.writeString(getCaptureType());
        parcel.writeString(getOptionsList());
        parcel.writeBooleanArray(new boolean[]{getIsMandatory()});
    }
}
