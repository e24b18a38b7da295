/*
 * Holds a visitor pre-approval read from a Firebase snapshot, and isValid decides whether it may
 * be used now at a given complex. Scalar fields come through ModelHelper, so missing numbers read
 * as 0 and missing strings as empty, while visitor, vehicle and imageUrl stay null when their
 * child is absent. Nested visitor, vehicle and capture item nodes are passed to their own model
 * constructors. The time zone falls back to the device's default zone id, and a missing
 * timesAllowed becomes 0.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PreApproval {

    private String id;
    /**
     * Compared directly with Date.getTime(), so both bounds are milliseconds since the epoch.
     */
    private Long validFrom;
    private Long validTo;
    private Long shortCode;
    private Long timesUsed;
    private String authorisedByName;
    private String authorisedById;
    private Long authorisedTime;
    private String complexId;
    private String complexDescription;
    private String houseId;
    private String houseDescription;
    private String qrCode;
    private String timeZone;
    private String passportId;
    /**
     * Upper limit on uses; isValid checks it against timesUsed.
     */
    private Long timesAllowed;

    private Visitor visitor;
    private Vehicle vehicle;
    /**
     * Loaded with getBoolean, so only a stored "true" text, in any letter case, makes the approval
     * active.
     */
    private boolean isActive;
    private String imageUrl;

    private List<VisitCaptureItem> captureItems;

    /**
     * Expects the pre-approval node itself, since its key becomes id.
     */
    public PreApproval(DataSnapshot dataSnapshot) {
        this.id = dataSnapshot.getKey();
        this.validFrom = ModelHelper.getLong(dataSnapshot, "validFrom");
        this.validTo = ModelHelper.getLong(dataSnapshot, "validTo");
        this.shortCode = ModelHelper.getLong(dataSnapshot, "shortCode");
        this.timesUsed = ModelHelper.getLong(dataSnapshot, "timesUsed");
        this.authorisedByName = ModelHelper.getString(dataSnapshot, "authorisedByName");
        this.authorisedById = ModelHelper.getString(dataSnapshot, "authorisedById");
        this.authorisedTime = ModelHelper.getLong(dataSnapshot, "authorisedTime");
        this.complexId = ModelHelper.getString(dataSnapshot, "complexId");
        this.complexDescription = ModelHelper.getString(dataSnapshot, "complexDescription");
        this.houseId = ModelHelper.getString(dataSnapshot, "houseId");
        this.houseDescription = ModelHelper.getString(dataSnapshot, "houseDescription");
        this.qrCode = ModelHelper.getString(dataSnapshot, "qrCode");
        this.passportId = ModelHelper.getString(dataSnapshot, "passportId");
        this.isActive = ModelHelper.getBoolean(dataSnapshot, "isActive");

        if (dataSnapshot.hasChild("visitor")) {
            this.visitor = new Visitor(dataSnapshot.child("visitor"));
        }

        if (dataSnapshot.hasChild("vehicle")) {
            this.vehicle = new Vehicle(dataSnapshot.child("vehicle"));
        }
        // The guarded read keeps imageUrl null, rather than "", for records without one.
        if (dataSnapshot.hasChild("imageUrl")) {
            this.imageUrl = ModelHelper.getString(dataSnapshot, "imageUrl");
        }
        //collect the capture items
        this.captureItems = new ArrayList<>();
        // Each child of captureItems becomes one VisitCaptureItem, added in the order the snapshot
        // yields them.
        if (dataSnapshot.hasChild("captureItems")) {
            for (DataSnapshot item : dataSnapshot.child("captureItems").getChildren()) {
                this.captureItems.add(new VisitCaptureItem(item));
            }
        }

        // Without a stored zone, the device's current default zone id is used, so two devices may
        // load the same record with different values.
        if (dataSnapshot.hasChild("timeZone")) {
            this.setTimeZone(ModelHelper.getString(dataSnapshot, "timeZone"));
        } else {
            this.setTimeZone(TimeZone.getDefault().getID());
        }
        if (dataSnapshot.hasChild("timesAllowed")) {
            this.setTimesAllowed(ModelHelper.getLong(dataSnapshot, "timesAllowed"));
        } else {
            this.setTimesAllowed(0l); //a value of 0 means unlimited
        }
    }

    public String getPassportId() {
        return passportId;
    }

    public void setPassportId(String passportId) {
        this.passportId = passportId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Long validFrom) {
        this.validFrom = validFrom;
    }

    public Long getValidTo() {
        return validTo;
    }

    public void setValidTo(Long validTo) {
        this.validTo = validTo;
    }

    public Long getShortCode() {
        return shortCode;
    }

    public void setShortCode(Long shortCode) {
        this.shortCode = shortCode;
    }

    public Long getTimesUsed() {
        return timesUsed;
    }

    public void setTimesUsed(Long timesUsed) {
        this.timesUsed = timesUsed;
    }

    public String getAuthorisedByName() {
        return authorisedByName;
    }

    public void setAuthorisedByName(String authorisedByName) {
        this.authorisedByName = authorisedByName;
    }

    public String getAuthorisedById() {
        return authorisedById;
    }

    public void setAuthorisedById(String authorisedById) {
        this.authorisedById = authorisedById;
    }

    public Long getAuthorisedTime() {
        return authorisedTime;
    }

    public void setAuthorisedTime(Long authorisedTime) {
        this.authorisedTime = authorisedTime;
    }

    public String getComplexId() {
        return complexId;
    }

    public void setComplexId(String complexId) {
        this.complexId = complexId;
    }

    public String getComplexDescription() {
        return complexDescription;
    }

    public void setComplexDescription(String complexDescription) {
        this.complexDescription = complexDescription;
    }

    public String getHouseId() {
        return houseId;
    }

    public void setHouseId(String houseId) {
        this.houseId = houseId;
    }

    public String getHouseDescription() {
        return houseDescription;
    }

    public void setHouseDescription(String houseDescription) {
        this.houseDescription = houseDescription;
    }

    public Visitor getVisitor() {
        return visitor;
    }

    public void setVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }


    public boolean isActive() {
        return isActive;
    }


    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    public List<VisitCaptureItem> getCaptureItems() {
        return captureItems;
    }

    public void setCaptureItems(List<VisitCaptureItem> captureItems) {
        this.captureItems = captureItems;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Long getTimesAllowed() {
        return timesAllowed;
    }

    public void setTimesAllowed(Long timesAllowed) {
        this.timesAllowed = timesAllowed;
    }


    /**
     * Returns true only when every check passes: the approval is active, now lies strictly between
     * validFrom and validTo, the complex id matches, a visitor is present, and either no use limit
     * is set or a use remains. Example: timesAllowed 3 with timesUsed 2 passes; with timesUsed 3
     * it fails. A record with no validTo reads 0 and so never passes the time check.
     */
    public boolean isValid(String complexId) {

        if (isActive) {
            Date now = new Date();
            //lock out any preapprovals that dont belong to the current complex
            long checkDate = now.getTime();

            // Both bounds are exclusive, so a check at exactly validFrom or validTo fails.
            if (checkDate > getValidFrom() && checkDate < getValidTo()) {
                // An empty complexId, from a record without one, matches only an empty argument.
                if (this.complexId.equals(complexId)) {

                    if (timesAllowed == 0l) { //unlimited times

                        if ((visitor != null)) {
                            return true;
                        } else {
                            return false;
                        }

                    } else {  //times allowed have been set
                        // A visitor is required in this branch too, so a counted approval without
                        // a visitor fails even when uses remain.
                        if ((timesAllowed > timesUsed)&&(visitor!=null)) {
                            return true;
                        } else {
                            return false;
                        }

                    }

                } else {
                    return false; //wrong complex
                }

            } else {
                return false; //wrong time
            }

        } else {
            return false; //not active
        }

    }


}
