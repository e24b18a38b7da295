/*
 * Represents an exit record that can be loaded from a Firebase snapshot, derived from an existing
 * Visit, or moved between Android components as a Parcel, and is written back to Firebase with
 * toMap. Shared fields live in VisitExitBase, and only visitId is held here. Deriving from a Visit
 * yields an exit that is already approved and has a rebuilt approval log, and toMap keeps only
 * non-empty values.
 */
package com.cysarel.appsecurity.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Exit extends VisitExitBase implements Serializable, Parcelable {
    public Exit(DataSnapshot snapshot) {
        setId(snapshot.getKey());
        setName(ModelHelper.getString(snapshot, "name"));
        setImageUrl(ModelHelper.getString(snapshot, "imageUrl"));
        setRegistration(ModelHelper.getString(snapshot, "registration"));
        setStatus(ModelHelper.getString(snapshot, "status"));
        setTime(ModelHelper.getLong(snapshot, "time"));
        setDeviceTime(ModelHelper.getLong(snapshot, "deviceTime"));
        setComplexId(ModelHelper.getString(snapshot, "complexId"));
        setGuardId(ModelHelper.getString(snapshot, "guardId"));
        setGuardDescription(ModelHelper.getString(snapshot, "guardDescription"));
        setHasWarning(ModelHelper.getBoolean(snapshot, "hasWarning"));

        // Nested objects are built only when their child exists; otherwise they keep whatever the
        // base class holds.
        if (snapshot.hasChild("location")) setLocation(new DeviceLocation(snapshot.child("location")));
        if (snapshot.hasChild("vehicle")) setVehicle(new Vehicle(snapshot.child("vehicle")));
        if (snapshot.hasChild("visitor")) setVisitor(new Visitor(snapshot.child("visitor")));

        // The log is always a fresh list, so it is empty rather than null when the record has no
        // log children.
        setLog(new ArrayList<VisitStatus>());

        if (snapshot.hasChild("log")) {
            for (DataSnapshot logChild: snapshot.child("log").getChildren()) {
                getLog().add(new VisitStatus(logChild));
            }
        }

        visitId = ModelHelper.getString(snapshot, "visitId");
    }

    /**
     * The id is left null and both times start at zero; toMap writes the current server and device
     * times in their place.
     */
    public Exit(Visit visit) {
        setId(null);
        setName(visit.getName());
        setRegistration(visit.getRegistration());
        setTime(Long.parseLong("0"));
        setDeviceTime(Long.parseLong("0"));
        setComplexId(visit.getComplexId());
        setGuardId(visit.getGuardId());
        setGuardDescription(visit.getGuardDescription());
        setHasWarning(false);
        visitId = "";
        setLocation(visit.getLocation());
        setVehicle(visit.getVehicle());
        setVisitor(visit.getVisitor());
        setExternalRef(visit.getExternalRef());
        setVisitCaptureItems(visit.getVisitCaptureItems());
        // Every exit made this way starts with the same fixed default image URL.
        setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fdefault-photo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN").toString());

        setLog(new ArrayList<VisitStatus>());
        // Only the visit's approvals with method preApproved are carried over, each as an
        // autoApprover entry that keeps its pre-approval id. For example, a visit log of a pending
        // entry and one preApproved approval with id P1 gives an exit log of one entry:
        // approved/autoApprover/preApproved/P1. Each entry's id and method must be non-null.
        for (VisitStatus logEntry: visit.getLog()) {
            if (logEntry.getId().equals("approved") && logEntry.getMethod().equals("preApproved")) {
                getLog().add(new VisitStatus("approved", "autoApprover", "preApproved", logEntry.getPreApprovalId()));
            }
        }

        // When no preApproved approval is found, a single in-app auto approval is added, so the
        // log is never empty after this step.
        if (getLog().size() == 0) {
            getLog().add(new VisitStatus("approved", "autoApprover", "in-app"));
        }

        setStatus("approved");
    }

    private String visitId;

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field. Location and external reference are not in the parcel, so a parcelled copy does not
     * carry them.
     */
    public Exit(Parcel parcel) {
        setId(parcel.readString());
        setName(parcel.readString());
        setImageUrl(parcel.readString());
        setRegistration(parcel.readString());
        setStatus(parcel.readString());
        setTime(parcel.readLong());
        setDeviceTime(parcel.readLong());
        setComplexId(parcel.readString());
        setGuardId(parcel.readString());
        setGuardDescription(parcel.readString());
        visitId = parcel.readString();
        // Sized one to match the one-element array written for hasWarning.
        boolean[] flags = new boolean[1];
        parcel.readBooleanArray(flags);
        setHasWarning(flags[0]);
        setVisitor(parcel.readParcelable(Visitor.class.getClassLoader()));
        setVehicle(parcel.readParcelable(Vehicle.class.getClassLoader()));
        setLog(new ArrayList<VisitStatus>());
        parcel.readTypedList(getLog(), VisitStatus.CREATOR);
        setVisitCaptureItems(new ArrayList<VisitCaptureItem>());
        parcel.readTypedList(getVisitCaptureItems(), VisitCaptureItem.CREATOR);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Exit createFromParcel(Parcel parcel) {
            return new Exit(parcel);
        }

        @Override
        public Exit[] newArray(int size) {
            return new Exit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getId());
        parcel.writeString(getName());
        parcel.writeString(getImageUrl());
        parcel.writeString(getRegistration());
        parcel.writeString(getStatus());
        parcel.writeLong(getTime());
        parcel.writeLong(getDeviceTime());
        parcel.writeString(getComplexId());
        parcel.writeString(getGuardId());
        parcel.writeString(getGuardDescription());
        parcel.writeString(visitId);
        parcel.writeBooleanArray(new boolean[]{getHasWarning()});
        parcel.writeParcelable(getVisitor(), 0);
        parcel.writeParcelable(getVehicle(), 0);
        parcel.writeTypedList(getLog());
        parcel.writeTypedList(getVisitCaptureItems());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();

        // Each string field is sent only when non-empty and must be non-null for the check, while
        // hasWarning is always sent.
        if (!getName().isEmpty()) result.put("name", getName());
        if (!getImageUrl().isEmpty()) result.put("imageUrl", getImageUrl());
        if (!getRegistration().isEmpty()) result.put("registration", getRegistration());
        if (!getStatus().isEmpty()) result.put("status", getStatus());
        if (!getComplexId().isEmpty()) result.put("complexId", getComplexId());
        if (!getGuardId().isEmpty()) result.put("guardId", getGuardId());
        if (!getGuardDescription().isEmpty()) result.put("guardDescription", getGuardDescription());
        result.put("hasWarning", getHasWarning());
        // time is the Firebase server timestamp placeholder. deviceTime is the device clock at the
        // moment the map is built, not the stored deviceTime field.
        result.put("time", ServerValue.TIMESTAMP);
        result.put("deviceTime", new Date().getTime());
        result.put("timeZone", getTimeZone());

        if (getLocation() != null) result.put("location", getLocation().toMap());
        if (getVehicle() != null) result.put("vehicle", getVehicle().toMap());
        if (getVisitor() != null) result.put("visitor", getVisitor().toMap());
        if (getLog().size() > 0) {
            Map<String, Object> logMap = new HashMap<>();

            // Entries are keyed by status id, so entries sharing an id collapse to the last one
            // iterated. Several preApproved approvals from a visit all have id approved and end up
            // as one key.
            for (VisitStatus visitStatus: getLog()) {
                logMap.put(visitStatus.getId(), visitStatus.toMap());
            }

            result.put("log", logMap);
        }
        // visitId must be non-null here. The Visit constructor sets it to an empty string, so for
        // such an exit it is left out.
        if (!getVisitId().isEmpty()) result.put("visitId", getVisitId());
        if (getVisitCaptureItems() != null && getVisitCaptureItems().size() > 0) {
            Map<String, Object> itemMap = new HashMap<>();

            for (VisitCaptureItem visitCaptureItem: getVisitCaptureItems()) {
                // Only items with a non-empty value are kept, but the captureItems key is still
                // written, holding an empty map, when every value is empty.
                if (visitCaptureItem.getValue() != null && !visitCaptureItem.getValue().equals("")) {
                    itemMap.put(visitCaptureItem.getId(), visitCaptureItem.toMap());
                }
            }

            result.put("captureItems", itemMap);
        }

        return result;
    }
}
