/*
 * Holds one serializable record of a visit or exit at a complex: the visitor and vehicle involved,
 * the guard, device location, times, a status log and a list of capture items. Besides plain
 * accessors, it answers the matching questions used to tie records together. These are which
 * pre-approval the log approved it under, whether it carries anything to reconcile on, and whether
 * a given visitor or vehicle is the one it holds. This object owns the capture-item list: the
 * setter copies into it, and the getter re-sorts it in place on every call.
 */
package com.cysarel.appsecurity.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisitExitBase implements Serializable {
    private String id;
    private String complexId;
    private Long deviceTime;
    private String guardDescription;
    private String guardId;
    private Boolean hasWarning;
    private String imageUrl;
    private DeviceLocation location;
    private List<VisitStatus> log;
    private String name;
    private String registration;
    private String status;
    private Long time;
    private Vehicle vehicle;
    private Visitor visitor;
    private String externalRef;
    private String timeZone;
    /**
     * Starts empty, and the setter never stores null, so getVisitCaptureItems always has a list to
     * sort and return.
     */
    private List<VisitCaptureItem> visitCaptureItems = new ArrayList<VisitCaptureItem>();

    // <editor-fold desc="Helper Methods">
    public String getPreapprovalIdForVisit(){
        // An empty string is the result when no log entry is an approval made by pre-approval.
        String lPreApprovalId = "";
        // Every entry is scanned with no early exit, so when several entries were approved by
        // pre-approval, the last one in log order wins.
        for(VisitStatus lVisitStatus: getLog()){
            if(lVisitStatus.getId().equals("approved") && lVisitStatus.getMethod().equals("preApproved")){
                lPreApprovalId = lVisitStatus.getPreApprovalId();
            }
        }

        return lPreApprovalId;
    }

    /**
     * True if the record holds any of three things that can link it to another record: a visitor
     * object, a vehicle object or a non-empty external reference. The checks run in that order,
     * and the first one present returns true.
     */
    public Boolean isReconcilable(){
        if (getVisitor() != null) {
            return true;
        } else if (getVehicle() != null) {
            return true;
        } else if (getExternalRef() != null && !getExternalRef().equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when any one of three identifiers matches. A criterion only counts when both
     * sides have a non-null, non-empty value, so two blank ids never match each other. A null
     * argument or a missing stored visitor gives false.
     */
    public Boolean isSameVisitor(Visitor visitor){
        Boolean isSameVisitor = false;
        if(visitor != null && getVisitor() != null){
            // Ids must match exactly, including case.
            if (visitor.getId() != null && !visitor.getId().equals("") &&
                    getVisitor().getId() != null && !getVisitor().getId().equals("")
                    && getVisitor().getId().equals(visitor.getId())) {
                isSameVisitor = true;
            }

            // Names are compared ignoring case, so "Ann Lee" and "ANN LEE" match even when the ids
            // differ or are blank.
            if (!isSameVisitor && visitor.getName() != null && !visitor.getName().equals("") &&
                    getVisitor().getName() != null && !getVisitor().getName().equals("")
                    && getVisitor().getName().toLowerCase().equals(visitor.getName().toLowerCase())) {
                isSameVisitor = true;
            }

            // Last check: identity numbers, compared ignoring case.
            if (!isSameVisitor && visitor.getIdNumber() != null && !visitor.getIdNumber().equals("") &&
                    getVisitor().getIdNumber() != null && !getVisitor().getIdNumber().equals("")
                    &&
                    getVisitor().getIdNumber().toLowerCase().equals(visitor.getIdNumber().toLowerCase())) {
                isSameVisitor = true;
            }
        }

        return isSameVisitor;
    }

    /**
     * Only the registration is compared, ignoring case, so "ab12cd" matches "AB12CD". A null or
     * empty registration on either side gives false.
     */
    public Boolean isSameVehicle(Vehicle vehicle){
        Boolean isSameVehicle = false;
        if (vehicle != null && getVehicle() != null && vehicle.getRegistration() != null && !vehicle.getRegistration().equals("") && getVehicle().getRegistration() != null && !getVehicle().getRegistration().equals("") && getVehicle().getRegistration().toLowerCase().equals(vehicle.getRegistration().toLowerCase())) {
            isSameVehicle = true;
        }

        return isSameVehicle;
    }

    // </editor-fold desc="Helper Methods">

    // <editor-fold desc="Getters and Setters">

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComplexId() {
        return complexId;
    }

    public void setComplexId(String complexId) {
        this.complexId = complexId;
    }

    public Long getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(Long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public String getGuardDescription() {
        return guardDescription;
    }

    public void setGuardDescription(String guardDescription) {
        this.guardDescription = guardDescription;
    }

    public String getGuardId() {
        return guardId;
    }

    public void setGuardId(String guardId) {
        this.guardId = guardId;
    }

    public Boolean getHasWarning() {
        return hasWarning;
    }

    public void setHasWarning(Boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public DeviceLocation getLocation() {
        return location;
    }

    public void setLocation(DeviceLocation location) {
        this.location = location;
    }

    public List<VisitStatus> getLog() {
        return log;
    }

    public void setLog(List<VisitStatus> log) {
        this.log = log;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Visitor getVisitor() {
        return visitor;
    }

    public void setVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public List<VisitCaptureItem> getVisitCaptureItems() {
        // Sorted by sequence number, highest first
        Collections.sort(visitCaptureItems, new Comparator<VisitCaptureItem>() {
            @Override
            public int compare(VisitCaptureItem first, VisitCaptureItem second) {
                // A null on either side is treated as equal to the other element.
                if (first != null && second != null) {
                    if (first.getSequenceNo() == second.getSequenceNo()) {
                        return 0;
                    } else if (first.getSequenceNo() < second.getSequenceNo()) {
                        return 1;
                    } else return -1;
                } else return 0;
            }
        });

        return visitCaptureItems;
    }

    public void setVisitCaptureItems(List<VisitCaptureItem> visitCaptureItems) {
        // A null argument leaves the current list unchanged. Otherwise the items are copied into a
        // fresh list, so later changes to the caller's list do not reach this object.
        if (visitCaptureItems != null) {
            this.visitCaptureItems = new ArrayList<VisitCaptureItem>();
            if (visitCaptureItems.size() > 0) {
                this.visitCaptureItems.addAll(visitCaptureItems);
            }
        }
    }
    // </editor-fold desc="Getters and Setters">
}
