/*
 * Represents one entry in a visit's status log: the status id, the user who set it, its time, the
 * method used and an optional pre-approval reference. Entries are built locally with a zero time,
 * loaded from a Firebase snapshot where the id is the snapshot key, or rebuilt from a Parcel.
 * toMap gives the fields to write back to Firebase and leaves the time for the server to fill in.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VisitStatus implements Parcelable{
    private String id;
    private String userId;
    private Long time;
    private String method;
    private String preApprovalId;

    /**
     * Time starts at zero. The time saved to the database comes from the server-timestamp
     * placeholder in toMap, not from this field.
     */
    public VisitStatus (String id, String userId, String method){
        this.id = id;
        this.userId = userId;
        this.time = Long.parseLong("0");
        this.method = method;
    }

    public VisitStatus (String id, String userId, String method, String preApprovalId){
        this.id = id;
        this.userId = userId;
        this.time = Long.parseLong("0");
        this.method = method;
        this.preApprovalId = preApprovalId;
    }

    public VisitStatus(DataSnapshot dataSnapshot){
        // The status id comes from the node's key, not from a child value, which is why toMap does
        // not write it.
        this.id = dataSnapshot.getKey();
        this.userId = ModelHelper.getString(dataSnapshot, "userId");
        this.time = ModelHelper.getLong(dataSnapshot, "time");
        this.method = ModelHelper.getString(dataSnapshot, "method");
        this.preApprovalId = ModelHelper.getString(dataSnapshot, "preApprovalId");
    }

    /**
     * Read order must match writeToParcel exactly: id, user, time, method, pre-approval id.
     */
    public VisitStatus(Parcel in){
        id = in.readString();
        userId = in.readString();
        time = in.readLong();
        method = in.readString();
        preApprovalId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(userId);
        out.writeLong(time);
        out.writeString(method);
        out.writeString(preApprovalId);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VisitStatus createFromParcel(Parcel in) {
            return new VisitStatus(in);
        }

        public VisitStatus[] newArray(int size) {
            return new VisitStatus[size];
        }
    };

    // <editor-fold desc="Getters and Setters">
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPreApprovalId() {
        return preApprovalId;
    }

    public void setPreApprovalId(String preApprovalId) {
        this.preApprovalId = preApprovalId;
    }
    // </editor-fold desc="Getters and Setters">


    public Date getTimeAsDate(){
        // The time is taken as milliseconds since the epoch, so a time of 0 gives the epoch
        // itself.
        return new Date(getTime());
    }

    /**
     * User id and method are added only when non-empty. The pre-approval id is added only when it
     * is non-null and non-empty, so an entry without one writes no key for it.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        if (!getUserId().equals("")){
            result.put("userId",getUserId());
        }
        // This is always the Firebase server-timestamp placeholder, which the database replaces
        // with its own clock on write. The local time field is never sent.
        result.put("time", ServerValue.TIMESTAMP);
        if (!getMethod().equals("")){
            result.put("method",getMethod());
        }
        if (getPreApprovalId() != null && !getPreApprovalId().equals("")){
            result.put("preApprovalId",getPreApprovalId());
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
