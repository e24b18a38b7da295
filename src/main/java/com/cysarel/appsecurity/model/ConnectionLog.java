/*
 * Holds one guard connection record: who the guard is, when they logged on, whether and when they
 * went offline, and when they logged off. It has only the implicit no-argument constructor and
 * getter/setter pairs, the shape that bean mappers such as Firebase's DataSnapshot.getValue(Class)
 * rely on.
 */
package com.cysarel.appsecurity.model;

import java.util.Map;

public class ConnectionLog {
    private String guardId;
    private String guardDescription;
    /**
     * Each time is kept as a map of strings rather than a single value, and the keys it holds are
     * set by whoever fills it.
     */
    private Map<String, String> loggedOnTime;
    /**
     * Boxed, so it is null until set.
     */
    private Boolean goneOffline;
    private Map<String, String> goneOfflineTime;
    private Map<String, String> loggedOffTime;

    public String getGuardId() {
        return guardId;
    }

    public void setGuardId(String guardId) {
        this.guardId = guardId;
    }

    public String getGuardDescription() {
        return guardDescription;
    }

    public void setGuardDescription(String guardDescription) {
        this.guardDescription = guardDescription;
    }

    public Map<String, String> getLoggedOnTime() {
        return loggedOnTime;
    }

    public void setLoggedOnTime(Map<String, String> loggedOnTime) {
        this.loggedOnTime = loggedOnTime;
    }

    public Boolean getGoneOffline() {
        return goneOffline;
    }

    public void setGoneOffline(Boolean goneOffline) {
        this.goneOffline = goneOffline;
    }

    public Map<String, String> getGoneOfflineTime() {
        return goneOfflineTime;
    }

    public void setGoneOfflineTime(Map<String, String> goneOfflineTime) {
        this.goneOfflineTime = goneOfflineTime;
    }

    public Map<String, String> getLoggedOffTime() {
        return loggedOffTime;
    }

    public void setLoggedOffTime(Map<String, String> loggedOffTime) {
        this.loggedOffTime = loggedOffTime;
    }
}
