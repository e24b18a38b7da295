package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

/**
 * A keyed list entry: id is the child's key, description its value.
 */
public class GenericItem {
    private String id;
    private String description;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public GenericItem(DataSnapshot item) {
        id = item.getKey();
        // A null value becomes "", so getDescription never returns null.
        description = item.getValue() == null ? "" : item.getValue().toString();
    }
}
