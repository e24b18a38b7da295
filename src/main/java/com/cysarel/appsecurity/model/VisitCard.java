/*
 * Holds a visit's key, time and seen flag, read from a snapshot whose key becomes the id. toNewMap
 * builds the record for a new card, and the no-argument constructor gives zero time, an empty id
 * and unseen.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class VisitCard {
    private Long time;
    private String id;
    private Boolean isSeen;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getSeen() {
        return isSeen;
    }

    public void setSeen(Boolean seen) {
        isSeen = seen;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public VisitCard(){
        time = Long.parseLong("0");
        id = "";
        isSeen = false;
    }

    public VisitCard(DataSnapshot visitCard){
        id = visitCard.getKey();
        time = ModelHelper.getLong(visitCard, "time");
        isSeen = ModelHelper.getBoolean(visitCard, "isSeen");
    }

    /**
     * The Firebase server fills both time and changeFlag with its timestamp on write, so the local
     * time field is not sent. The id is not included in the map either.
     */
    public Map<String, Object> toNewMap (){
        Map<String, Object> visitCard = new HashMap<>();
        visitCard.put("time", ServerValue.TIMESTAMP);
        visitCard.put("changeFlag", ServerValue.TIMESTAMP);
        visitCard.put("isSeen", isSeen);
        return visitCard;
    }
}
