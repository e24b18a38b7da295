// Snapshot of the in-memory working replacement of the Firebase Realtime Database client (no server can be had here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An unchanging copy of the data at a location: a leaf (String, Long, Double, Boolean), a node
 * (a map whose order is the order of the children) or nothing (null).
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * The leaf value, a HashMap copy of a node, or null when nothing is here.
     */
    public Object getValue() {
        return MemoryDatabase.copy(value, false);
    }

    /**
     * The path may hold '/'.
     */
    public DataSnapshot child(String path) {
        // A node keyed "0", "1", ... comes back as a Map here, where Firebase may give a List.
        String normalized = MemoryDatabase.normalize(path);
        return new DataSnapshot(normalized.substring(normalized.lastIndexOf('/') + 1),
                MemoryDatabase.get(value, normalized));
    }

    public boolean hasChild(String path) {
        return MemoryDatabase.get(value, MemoryDatabase.normalize(path)) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
