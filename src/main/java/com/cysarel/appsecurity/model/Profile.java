/*
 * Holds a stored visitor profile read from a Firebase snapshot: who authorised it and when, a QR
 * code, a passport id, an optional image url, and nested Visitor and Vehicle records. It shares
 * PreApproval's identity fields but has no validity window, complex, house or usage counters, so
 * it carries no rule for when it may be used.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

public class Profile {

    private String id;
    private String authorisedByName;
    private String authorisedById;
    /**
     * Read with getLong, so a stored non-integer value makes the constructor throw
     * NumberFormatException.
     */
    private Long authorisedTime;
    private String qrCode;

    private Visitor visitor;
    private Vehicle vehicle;

    private String passportId;
    private String imageUrl;

    /**
     * Text fields become "" and authorisedTime becomes 0 when absent, while visitor, vehicle and
     * imageUrl stay null, so callers must null-check those three.
     */
    public Profile(DataSnapshot dataSnapshot) {
        this.id = dataSnapshot.getKey();
        this.authorisedByName = ModelHelper.getString(dataSnapshot, "authorisedByName");
        this.authorisedById = ModelHelper.getString(dataSnapshot, "authorisedById");
        this.authorisedTime = ModelHelper.getLong(dataSnapshot, "authorisedTime");
        this.passportId = ModelHelper.getString(dataSnapshot, "passportId");
        this.qrCode = ModelHelper.getString(dataSnapshot, "qrCode");

        if (dataSnapshot.hasChild("visitor")) {
            this.visitor = new Visitor(dataSnapshot.child("visitor"));
        }

        if (dataSnapshot.hasChild("vehicle")) {
            this.vehicle = new Vehicle(dataSnapshot.child("vehicle"));
        }
        // The guarded read keeps imageUrl null instead of "" when the child is missing; a present
        // but empty value still gives "".
        if (dataSnapshot.hasChild("imageUrl")) {
            this.imageUrl = ModelHelper.getString(dataSnapshot, "imageUrl");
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
