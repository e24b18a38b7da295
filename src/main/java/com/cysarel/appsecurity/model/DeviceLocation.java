/*
 * Holds a latitude and longitude pair that moves between the realtime database and the app. One
 * constructor reads the two children of a snapshot, toMap writes them back under the same keys,
 * and the no-argument constructor starts both at zero.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the device was when a visit or exit was recorded.
 */
public class DeviceLocation implements Serializable {
    private Double latitude;
    private Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public DeviceLocation() {
        latitude = 0d;
        longitude = 0d;
    }

    /**
     * Reads the "latitude" and "longitude" children; these keys must match the ones toMap writes.
     */
    public DeviceLocation(DataSnapshot location) {
        latitude = ModelHelper.getDouble(location, "latitude");
        longitude = ModelHelper.getDouble(location, "longitude");
    }

    /**
     * Builds a fresh map on each call, in the shape updateChildren takes; a null coordinate goes
     * in as a null value.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("latitude", getLatitude());
        result.put("longitude", getLongitude());
        return result;
    }
}
