/*
 * Identifiers from a Charlie QR code (passport, profile, user, vehicle and pre-approval ids), plus
 * a map of pre-approvals keyed by id whose string fields include complexId and houseId. It can be
 * built empty, from a passport id alone, or from a Firebase snapshot whose key becomes the
 * passport id. getPreapprovalId picks the pre-approval that matches a complex and an optional
 * house, while isInvalid and hasOnlyPassport classify which ids are present. vehicleId plays no
 * part in these checks.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CharlieQrCode implements Serializable {
    public String passportId, profileId, preapprovalId, userId, vehicleId;
    public HashMap<String, HashMap<String, String>> preapprovals;

    public String getPreapprovalId() { return preapprovalId; }
    public void setPreapprovalId(String value) { this.preapprovalId = value; }

    public String getUserId() {
        return userId;
    }
    public void setUserId(String value) {  this.userId = value; }

    public String getVehicleId() { return vehicleId; }
    public void setVehicleId(String value) {this.vehicleId = value; }

    public String getProfileId() { return profileId; }
    public void setProfileId(String value) { this.profileId = value; }

    public String getPassportId() { return passportId; }
    public void setPassportId(String value) {  this.passportId = value; }

    public HashMap<String, HashMap<String, String>> getPreapprovals() { return preapprovals; }
    public void setPreapprovals(HashMap<String, HashMap<String, String>> value) {  this.preapprovals = value; }

    /**
     * Scans every entry without breaking, so when several match, the last one in HashMap iteration
     * order wins. With houseId null only complexId must match; otherwise both must. E.g. entry p1
     * {complexId:c1, houseId:h2} matches ("c1", null) but not ("c1", "h1").
     */
    public String getPreapprovalId(String complexId, String houseId) {
        String preapproval = null;
        if (preapprovals != null) {
            for (Map.Entry<String, HashMap<String, String>> entry : preapprovals.entrySet()) {
                HashMap<String, String> fields = entry.getValue();
                if (houseId == null) {
                    if (fields.containsKey("complexId") && fields.get("complexId").equals(complexId)) {
                        preapproval = entry.getKey();
                    }
                } else {
                    if (fields.containsKey("complexId") && fields.containsKey("houseId") && fields.get("complexId").equals(complexId) && fields.get("houseId").equals(houseId)) {
                        preapproval = entry.getKey();
                    }
                }
            }
        }
        if (preapproval == null) {
            // Not found in the map, fall back to the single pre approval id
            preapproval = preapprovalId;
        }
        return preapproval;
    }

    public boolean isInvalid() {
        // vehicleId is not checked, so a code carrying only a vehicleId counts as invalid.
        return preapprovalId == null && userId == null && profileId == null && preapprovals == null && passportId == null;
    }

    public boolean hasOnlyPassport() {
        // True when passportId is the only one of these five fields present, e.g. a code built
        // with the passport-only constructor from a non-null id.
        return preapprovalId == null && userId == null && profileId == null && preapprovals == null && passportId != null;
    }

    public CharlieQrCode() {
        passportId = null;
        profileId = null;
        preapprovalId = null;
        preapprovals = null;
        userId = null;
    }

    public CharlieQrCode(String passportId) {
        this.passportId = passportId;
        profileId = null;
        preapprovalId = null;
        preapprovals = null;
        userId = null;
    }

    /**
     * userId and vehicleId are left null, and preapprovals stays null when there is no
     * "preapprovals" child.
     */
    public CharlieQrCode(DataSnapshot snapshot) {
        passportId = snapshot.getKey();
        profileId = ModelHelper.getString(snapshot, "profileId");
        preapprovalId = ModelHelper.getString(snapshot, "preapprovalId");
        if (snapshot.hasChild("preapprovals")) {
            preapprovals = new HashMap<>();
            for (DataSnapshot child : snapshot.child("preapprovals").getChildren()) {
                HashMap<String, String> map = new HashMap<>();
                for (DataSnapshot field : child.getChildren()) {
                    // Each value is stored as its toString form, so numbers and booleans become
                    // text and are compared as text in getPreapprovalId.
                    map.put(field.getKey(), field.getValue().toString());
                }
                preapprovals.put(child.getKey(), map);
            }
        }
    }
}
