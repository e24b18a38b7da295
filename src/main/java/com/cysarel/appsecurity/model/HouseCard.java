package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The house a visit is for, as a visit stores it: house/{id}/{description}.
 */
public class HouseCard implements Serializable {
    private String id;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public HouseCard() {
        id = "";
        description = "";
    }

    /**
     * Takes the visit's "house" node, whose one child is keyed by the house id.
     */
    public HouseCard(DataSnapshot house) {
        // Starting from empty strings, a node without children leaves id and description as "".
        this();
        // If the node has several children, the last one read wins.
        for (DataSnapshot ds : house.getChildren()) {
            id = ds.getKey();
            description = ModelHelper.getString(ds, "description");
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        // The id is left out: it is the key under house/{id} that the map is written beneath. An
        // empty description writes no child.
        if (!getDescription().isEmpty()) result.put("description", getDescription());
        return result;
    }
}
