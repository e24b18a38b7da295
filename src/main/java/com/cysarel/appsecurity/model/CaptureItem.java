/*
 * One item to capture, with a title, a sequence order and a mandatory flag, built either directly
 * or from a Firebase database snapshot. The snapshot constructor reads named children when a
 * "title" child exists and otherwise treats the entry as a bare key.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

public class CaptureItem {
    private String title;
    private boolean isMandatory;
    public boolean getIsMandatory() { return isMandatory; }
    public void setIsMandatory(boolean value) { this.isMandatory = value; }

    private String id;
    public String getId() {
        return id;
    }
    public void setId(String value) {
        this.id = value;
    }

    private int sequenceNo;
    public int getSequenceNo() { return sequenceNo; }
    public void setSequenceNo(int value) { this.sequenceNo = value; }

    public CaptureItem() {
        // id stays null, sequenceNo is 0 and isMandatory is false by field defaults.
        this.title = "";
    }

    /**
     * id stays null until setId, and isMandatory is false.
     */
    public CaptureItem(String title, int sequenceNo) {
        this.title = title;
        this.sequenceNo = sequenceNo;
    }

    public CaptureItem(DataSnapshot snapshot) {
        if (snapshot.hasChild("title")) {
            id = snapshot.getKey();
            title = ModelHelper.getString(snapshot, "title");
            sequenceNo = ModelHelper.getInt(snapshot, "sequenceNo");
            // Only isMandatory is read with an explicit fallback argument, false.
            isMandatory = ModelHelper.getBoolean(snapshot, "isMandatory", false);

        } else {
            // Without a title child the key serves as id and title
            id = snapshot.getKey();
            title = snapshot.getKey();
            sequenceNo = 0;
            isMandatory = false;
        }
    }

    public String getTitle() { return title; }

    public void setTitle(String value) { this.title = value; }

}
