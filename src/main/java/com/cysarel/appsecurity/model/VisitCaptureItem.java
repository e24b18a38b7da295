/*
 * Extends CaptureItem with the value entered for a visit. It is built from a capture item
 * definition, from a Firebase snapshot or from a Parcel. toMap writes the sequence number and the
 * non-empty title and value, and leaves out the id, which Visit.toMap uses as the key.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

public class VisitCaptureItem extends CaptureItem implements Parcelable {
    private String value;

    /**
     * Copies the definition's sequence number, id, title and mandatory flag, and starts with an
     * empty value.
     */
    public VisitCaptureItem(CaptureItem complexCaptureItem){
        setSequenceNo(complexCaptureItem.getSequenceNo());
        setId(complexCaptureItem.getId());
        setTitle(complexCaptureItem.getTitle());
        setIsMandatory(complexCaptureItem.getIsMandatory());
        value = "";
    }

    public VisitCaptureItem(DataSnapshot visitCaptureItem){
        super(visitCaptureItem);
        // A node with a value child is read as an object. Otherwise the node itself holds a bare
        // value, and its string form is taken.
        if(visitCaptureItem.hasChild("value")){
            value = ModelHelper.getString(visitCaptureItem,"value");
        }else{
            value = visitCaptureItem.getValue().toString();
        }
    }

    public VisitCaptureItem(Parcel in){
        setSequenceNo(in.readInt());
        setId(in.readString());
        setTitle(in.readString());

        // createBooleanArray reads back the length that writeBooleanArray wrote. The mandatory
        // flag is applied only when exactly one flag comes back.
        boolean[] flags = in.createBooleanArray();

        if(flags.length == 1){
            setIsMandatory(flags[0]);
        }

        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public VisitCaptureItem createFromParcel(Parcel in) {
            return new VisitCaptureItem(in);
        }

        @Override
        public VisitCaptureItem[] newArray(int size) {
            return new VisitCaptureItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getSequenceNo());
        dest.writeString(getId());
        dest.writeString(getTitle());
        dest.writeBooleanArray(new boolean[] {getIsMandatory()});
        dest.writeString(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The sequence number is always written, while title and value are skipped when empty.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> result = new HashMap<>();
        result.put("sequenceNo", getSequenceNo());

        if(!getTitle().isEmpty()){
            result.put("title", getTitle());
        }
        if(!getValue().isEmpty()){
            result.put("value", getValue());
        }

        return result;
    }

}
