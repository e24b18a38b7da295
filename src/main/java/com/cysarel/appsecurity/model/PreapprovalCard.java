/*
 * Minimal record linking a card id, taken from the snapshot key, to a pre-approval id and an
 * expiry read as a long, which is 0 when absent.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

public class PreapprovalCard {

    private String id;
    private String preApprovalId;
    private Long validTo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getValidTo() {
        return validTo;
    }

    public void setValidTo(Long validTo) {
        this.validTo = validTo;
    }

    public String getPreapprovalId() {
        return preApprovalId;
    }

    public void setPreapprovalId(String preApprovalId) {
        this.preApprovalId = preApprovalId;
    }


    /**
     * A missing preApprovalId child yields an empty string.
     */
    public PreapprovalCard(DataSnapshot snapshot){

        this.id = snapshot.getKey();
        this.validTo =  ModelHelper.getLong(snapshot, "validTo");
        this.preApprovalId =   ModelHelper.getString(snapshot, "preApprovalId");
    }


}
