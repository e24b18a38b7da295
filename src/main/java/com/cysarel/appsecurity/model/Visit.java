/*
 * Represents a visit at a complex, adding house details to the fields of VisitExitBase, and
 * converts it among a Firebase snapshot, an Android Parcel and a database update map. The snapshot
 * constructor reads the nested vehicle, visitor, location, house, log and capture item nodes into
 * their own model objects. writeToParcel and the Parcel constructor must keep the same field
 * order. mergeVisit folds a second visit's values into this one, areCaptureItemsInValid and
 * isInvalid decide whether the visit is complete enough, and hasExit scans the status log.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Visit extends VisitExitBase implements Serializable, Parcelable {

    private HouseCard house;
    private String houseId;
    private String houseDescription;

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

    public HouseCard getHouse() {
        return house;
    }

    public void setHouse(HouseCard house) {
        this.house = house;
    }

    /**
     * Treats the time field as epoch milliseconds.
     */
    public Date getVisitTimeAsDate(){
        return new Date(getTime());
    }

    /**
     * Gives every string an empty value and both lists an empty ArrayList, because toMap and
     * mergeVisit call isEmpty and size on them directly. Visitor, vehicle and house stay null
     * until set.
     */
    public Visit() {
        setId("");
        setName("");
        setImageUrl("");
        setRegistration("");
        setStatus("");
        // Time and device time start at zero milliseconds.
        setTime(Long.parseLong("0"));
        setDeviceTime(Long.parseLong("0"));
        setComplexId("");
        setGuardId("");
        setGuardDescription("");
        setHasWarning(false);
        setVisitor(null);
        setVehicle(null);
        setLog(new ArrayList<>());
        setVisitCaptureItems(new ArrayList<>());
        // Stores the device's default time zone id, so the visit carries its own zone.
        setTimeZone(TimeZone.getDefault().getID());
        house = null;
        houseId = "";
        houseDescription = "";
    }

    public Visit(DataSnapshot visit){
        setId(visit.getKey());
        setName(ModelHelper.getString(visit, "name"));
        setImageUrl(ModelHelper.getString(visit, "imageUrl"));
        setRegistration(ModelHelper.getString(visit, "registration"));
        setStatus(ModelHelper.getString(visit, "status"));
        setTime(ModelHelper.getLong(visit, "time"));
        setDeviceTime(ModelHelper.getLong(visit, "deviceTime"));
        setComplexId(ModelHelper.getString(visit, "complexId"));
        setGuardId(ModelHelper.getString(visit, "guardId"));
        setGuardDescription(ModelHelper.getString(visit, "guardDescription"));
        setHasWarning(ModelHelper.getBoolean(visit, "hasWarning"));

        // Optional nodes are read only when present; otherwise the matching setter is not called
        // at all.
        if(visit.hasChild("externalRef")){
            setExternalRef(ModelHelper.getString(visit, "externalRef"));
        }
        if(visit.hasChild("location")){
            setLocation(new DeviceLocation(visit.child("location")));
        }
        if(visit.hasChild("vehicle")){
            setVehicle(new Vehicle(visit.child("vehicle")));
        }
        if(visit.hasChild("visitor")){
            setVisitor(new Visitor(visit.child("visitor")));
        }

        // Creates the log list before reading, so a visit with no log node still has an empty,
        // non-null list. Each child node becomes one VisitStatus.
        setLog(new ArrayList<>());
        if(visit.hasChild("log")){
            for (DataSnapshot ds : visit.child("log").getChildren()) {
                getLog().add(new VisitStatus(ds));
            }
        }

        if(visit.hasChild("house")){
            house = new HouseCard(visit.child("house"));
        }
        houseId = ModelHelper.getString(visit, "houseId");
        houseDescription = ModelHelper.getString(visit, "houseDescription");

        // Capture items follow the same pattern: there is always a list, with one VisitCaptureItem
        // per child node.
        setVisitCaptureItems(new ArrayList<>());

        if(visit.hasChild("captureItems")){
            for (DataSnapshot ds : visit.child("captureItems").getChildren()) {
                getVisitCaptureItems().add(new VisitCaptureItem(ds));
            }
        }
        // A stored zone wins, and a visit without one is given the reading device's default zone.
        if(visit.hasChild("timeZone")){
            setTimeZone(ModelHelper.getString(visit,"timeZone"));
        }else{
            setTimeZone(TimeZone.getDefault().getID());
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one side without the other
     * misreads every later field.
     */
    public Visit(Parcel in){
        setId(in.readString());
        setName(in.readString());
        setImageUrl(in.readString());
        setRegistration(in.readString());
        setStatus(in.readString());
        setTime(in.readLong());
        setDeviceTime(in.readLong());
        setComplexId(in.readString());
        setHouseId(in.readString());
        setHouseDescription(in.readString());
        setGuardId(in.readString());
        setGuardDescription(in.readString());
        setExternalRef(in.readString());
        // The warning flag arrives as a one-element boolean array, matching the writeBooleanArray
        // call in writeToParcel.
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        setHasWarning(flags[0]);
        setVisitor(in.readParcelable(Visitor.class.getClassLoader()));
        setVehicle(in.readParcelable(Vehicle.class.getClassLoader()));
        // readTypedList fills each freshly created list in place, using the element type's
        // CREATOR.
        setLog(new ArrayList<>());
        in.readTypedList(getLog(), VisitStatus.CREATOR);
        setVisitCaptureItems(new ArrayList<>());
        in.readTypedList(getVisitCaptureItems(), VisitCaptureItem.CREATOR);
        setTimeZone(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild Visit objects, and arrays of them, from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getImageUrl());
        dest.writeString(getRegistration());
        dest.writeString(getStatus());
        dest.writeLong(getTime());
        dest.writeLong(getDeviceTime());
        dest.writeString(getComplexId());
        dest.writeString(getHouseId());
        dest.writeString(getHouseDescription());
        dest.writeString(getGuardId());
        dest.writeString(getGuardDescription());
        dest.writeString(getExternalRef());
        dest.writeBooleanArray(new boolean[] {getHasWarning()});
        dest.writeParcelable(getVisitor(),0);
        dest.writeParcelable(getVehicle(),0);
        dest.writeTypedList(getLog());
        dest.writeTypedList(getVisitCaptureItems());
        dest.writeString(getTimeZone());
    }

    /**
     * Returns true when any log entry has id "exited" or "rejected", and false for an empty log. A
     * log whose only entry is "rejected" gives true.
     */
    public boolean hasExit(){
        boolean result = false;
        if (getLog().size() > 0) {
            for(VisitStatus vs : getLog()){
                if(vs.getId().equals("exited") || vs.getId().equals("rejected")){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds the database update map. It holds only non-empty strings and includes nested objects
     * only when they are non-null. Log entries and capture items go into sub-maps keyed by id.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> updateVisit = new HashMap<>();

        if(!getName().isEmpty()){
            updateVisit.put("name", getName());
        }
        if(!getImageUrl().isEmpty()){
            updateVisit.put("imageUrl", getImageUrl());
        }
        if(!getRegistration().isEmpty()){
            updateVisit.put("registration", getRegistration());
        }
        if(!getStatus().isEmpty()){
            updateVisit.put("status", getStatus());
        }
        if(!getComplexId().isEmpty()){
            updateVisit.put("complexId", getComplexId());
        }
        if(!getHouseId().isEmpty()){
            updateVisit.put("houseId", getHouseId());
        }
        if(!getHouseDescription().isEmpty()){
            updateVisit.put("houseDescription", getHouseDescription());
        }
        if(!getGuardId().isEmpty()){
            updateVisit.put("guardId", getGuardId());
        }
        if(!getGuardDescription().isEmpty()){
            updateVisit.put("guardDescription", getGuardDescription());
        }
        if(getExternalRef() != null && !getExternalRef().equals("")){
            updateVisit.put("externalRef", getExternalRef());
        }

        updateVisit.put("hasWarning", getHasWarning());
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // time on write. deviceTime records this device's clock when the map is built, so the time
        // already held by the object is not sent.
        updateVisit.put("time", ServerValue.TIMESTAMP);
        updateVisit.put("deviceTime", new Date().getTime());

        if(getHouse() != null){
            Map<String, Object> houseMap = new HashMap<>();
            // Nests the house under its own id, giving house → {house id → house map}.
            houseMap.put(getHouse().getId(), getHouse().toMap());
            updateVisit.put("house", houseMap);
        }
        if(getLocation() != null){
            updateVisit.put("location", getLocation().toMap());
        }
        if(getVehicle() != null){
            updateVisit.put("vehicle", getVehicle().toMap());
        }
        if(getVisitor() != null){
            updateVisit.put("visitor", getVisitor().toMap());
        }

        // Includes only items with a non-empty value, keyed by item id. If every item is blank, an
        // empty captureItems map is still added.
        if(getVisitCaptureItems() != null && getVisitCaptureItems().size() > 0){
            Map<String, Object> itemMap = new HashMap<>();
            for (VisitCaptureItem vci : getVisitCaptureItems()) {
                if(vci.getValue() != null && !vci.getValue().equals("")){
                    itemMap.put(vci.getId(), vci.toMap());
                }
            }
            updateVisit.put("captureItems", itemMap);
        }

        if(getLog().size() > 0){
            Map<String, Object> logMap = new HashMap<>();
            for (VisitStatus vs : getLog()) {
                // Keys entries by status id, so two log entries with the same id leave only the
                // later one in the map.
                logMap.put(vs.getId(), vs.toMap());
            }

            updateVisit.put("log", logMap);
        }

        if(!getTimeZone().isEmpty()){
            updateVisit.put("timeZone",getTimeZone());
        }

        return updateVisit;
    }

    /**
     * Copies what the other visit supplies onto this one. The visitor is merged or adopted, the
     * vehicle and log are replaced when present, and capture items are matched by id. House,
     * status, image and external reference change only when the incoming value is non-empty;
     * otherwise this visit keeps its own values.
     */
    public void mergeVisit(Visit visit){

        //Merge Visitor
        if(visit.getVisitor() != null){
            if(getVisitor() == null){
                setVisitor(visit.getVisitor());
            }else{
                getVisitor().MergeVisitor(visit.getVisitor());
            }
        }

        //Merge Vehicle
        if(visit.getVehicle() != null){
            // The incoming vehicle replaces the current one outright, with no field-level merge.
            setVehicle(visit.getVehicle());
        }

        //Merge capture items
        if(visit.getVisitCaptureItems() != null){
            for (VisitCaptureItem vci : visit.getVisitCaptureItems()) {
                if(vci.getValue() != null && !vci.getValue().equals("")){
                    // An incoming item that has a value overwrites the value of every existing
                    // item with the same id. If no item matches, the incoming object itself is
                    // appended, so both visits then hold the same object.
                    boolean addItem = true;

                    if(getVisitCaptureItems() == null){
                        setVisitCaptureItems(new ArrayList<VisitCaptureItem>());
                    }

                    for (VisitCaptureItem existing : getVisitCaptureItems()) {
                        if (existing.getId().equals(vci.getId())){
                            existing.setValue(vci.getValue());
                            addItem = false;
                        }
                    }

                    if(addItem){
                        getVisitCaptureItems().add(vci);
                    }
                }
            }
        }

        // House id and description move together, gated on the id alone. An incoming id "h7" with
        // an empty description still overwrites this visit's description with "".
        if(!visit.getHouseId().isEmpty()){
            setHouseId(visit.houseId);
            setHouseDescription(visit.getHouseDescription());
        }

        if(visit.getLog() != null){
            // Adopts the incoming list reference, so both visits share one log list afterwards,
            // even when that list is empty.
            setLog(visit.getLog());
        }

        if(!visit.getStatus().isEmpty()){
            setStatus(visit.getStatus());
        }

        if(!visit.getImageUrl().isEmpty()){
            setImageUrl(visit.getImageUrl());
        }

        if(visit.getExternalRef() != null && !visit.getExternalRef().isEmpty()){
            setExternalRef(visit.getExternalRef());
        }
    }

    /**
     * Returns true when a mandatory item lacks a value. If the visit has no items, the complex
     * list decides: any mandatory entry gives true, and a null list gives false. Otherwise only
     * the visit's own items are checked, and an item counts as missing when its value is empty and
     * it is mandatory.
     */
    public boolean areCaptureItemsInValid(List<ComplexCaptureItem> complexCaptureItems){
        boolean captureItemsRequired = false;

        if(getVisitCaptureItems().size() == 0){
            if(complexCaptureItems != null){
                for (ComplexCaptureItem cci : complexCaptureItems) {
                    if(cci.getIsMandatory()){
                        captureItemsRequired = true;
                    }
                }
            }
        }else{
            for(VisitCaptureItem vci : getVisitCaptureItems()){
                if(vci.getValue().isEmpty()){
                    if(vci.getIsMandatory()){
                        captureItemsRequired = true;
                    }
                }
            }
        }
        return captureItemsRequired;
    }

    public boolean isInvalid(){
        // Passing null means a visit with no capture items never fails the item check. The visit
        // is then invalid only if it has a mandatory blank item or has neither a visitor nor a
        // vehicle. For example, a visit with no items and a vehicle gives false.
        return (areCaptureItemsInValid(null) || (getVisitor() == null && getVehicle() == null));
    }
}
