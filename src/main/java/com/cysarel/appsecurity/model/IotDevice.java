/*
 * Holds one IoT device record read from a Firebase snapshot: text settings such as topic, trigger
 * value and hub id, video feed and image paths, and the key lists of linked users, houses and
 * complexes. Every text field is loaded through ModelHelper.getString, so a missing key yields an
 * empty string rather than null. Hub state and message are not part of the snapshot; they start
 * empty and change only through their setters. The has* checks treat null and empty alike, so they
 * give the same answer for loaded records and for objects changed by setters.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable, so every field type must be serializable too; the list fields hold ArrayList
 * instances after construction.
 */
public class IotDevice implements Serializable {


    private String id;
    private String name;
    private String subscribe;
    private String topic;
    private String triggerValue;
    private String type;
    private String iotHubId;
    private String ownerId;
    private String state;
    private String value;
    private String videoFeedPath;
    private String videoImagePath;

    public String getVideoFeedPath() {
        return videoFeedPath;
    }

    public void setVideoFeedPath(String videoFeedPath) {
        this.videoFeedPath = videoFeedPath;
    }

    public String getVideoImagePath() {
        return videoImagePath;
    }

    public void setVideoImagePath(String videoImagePath) {
        this.videoImagePath = videoImagePath;
    }

    /**
     * Each list holds only the keys of the matching child node; the child values are ignored.
     */
    private List<String> users;
    private List<String> houses;
    private List<String> complexes;
    private String hubState;
    private String hubMessage;

    public String getHubState() {
        return hubState;
    }

    public void setHubState(String hubState) {
        this.hubState = hubState;
    }

    public String getHubMessage() {
        return hubMessage;
    }

    public void setHubMessage(String hubMessage) {
        this.hubMessage = hubMessage;
    }




    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(String triggerValue) {
        this.triggerValue = triggerValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIotHubId() {
        return iotHubId;
    }

    public void setIotHubId(String iotHubId) {
        this.iotHubId = iotHubId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<String> getHouses() {
        return houses;
    }

    public void setHouses(List<String> houses) {
        this.houses = houses;
    }

    public List<String> getComplexes() {
        return complexes;
    }

    public void setComplexes(List<String> complexes) {
        this.complexes = complexes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }




    /**
     * Reads each field by its own key name. A missing users, houses or complexes node gives an
     * empty list, never null.
     */
    public IotDevice(DataSnapshot snapshot){

        this.id = snapshot.getKey();
        this.name = ModelHelper.getString(snapshot,"name");
        this.subscribe = ModelHelper.getString(snapshot,"subscribe");
        this.topic= ModelHelper.getString(snapshot,"topic");
        this.triggerValue= ModelHelper.getString(snapshot,"triggerValue");
        this.type = ModelHelper.getString(snapshot,"type");
        this.iotHubId = ModelHelper.getString(snapshot,"iotHubId");
        this.ownerId = ModelHelper.getString(snapshot,"ownerId");
        this.state= ModelHelper.getString(snapshot,"state");
        this.value = ModelHelper.getString(snapshot,"value");
        this.videoFeedPath =ModelHelper.getString(snapshot,"videoFeedPath");
        this.videoImagePath =ModelHelper.getString(snapshot,"videoImagePath");

        this.users = new ArrayList<>();
        if(snapshot.hasChild("users")) {
            for (DataSnapshot child : snapshot.child("users").getChildren()) {
                users.add(child.getKey());
            }
        }

        this.houses = new ArrayList<>();
        if(snapshot.hasChild("houses")) {
            for (DataSnapshot child : snapshot.child("houses").getChildren()) {
                houses.add(child.getKey());
            }
        }
        this.complexes = new ArrayList<>();
        if(snapshot.hasChild("complexes")) {
            for (DataSnapshot child : snapshot.child("complexes").getChildren()) {
                complexes.add(child.getKey());
            }
        }

        // The hub fields are not read from the snapshot and start as empty strings.
        this.hubMessage = "";
        this.hubState = "";
    }


    /**
     * True only when videoFeedPath is neither null nor empty. The constructor turns a missing key
     * into "", so a record without one reports false.
     */
    public boolean hasVideo() {

        if (videoFeedPath == null || videoFeedPath.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test on iotHubId: the device counts as linked to a hub only when it has a non-empty hub
     * id.
     */
    public boolean hasIot() {

        if (iotHubId == null || iotHubId.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test on videoImagePath, independent of hasVideo, so a device may have an image path
     * without a feed path, or the reverse.
     */
    public boolean hasImage() {

        if (videoImagePath == null || videoImagePath.equals("")) {
            return false;
        } else {
            return true;
        }
    }

}
