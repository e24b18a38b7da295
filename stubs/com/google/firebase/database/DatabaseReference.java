// Reference of the in-memory working replacement of the Firebase Realtime Database client (no server can be had here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * A location in the tree ("" is the root, otherwise segments joined by '/').
 */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, null);
    }

    /**
     * The path may hold '/', e.g. child("visits/" + id).
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(MemoryDatabase.join(path, pathString));
    }

    /**
     * A child with a new unique key; keys made later sort after keys made earlier.
     */
    public DatabaseReference push() {
        return child(MemoryDatabase.newKey());
    }

    /**
     * The last segment of the path, null for the root.
     */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Writes a String, Boolean, number, Map or List (null or an empty map deletes).
     */
    public Task<Void> setValue(Object value) {
        MemoryDatabase.write(path, value);
        // The task here is already complete. Firebase completes it only when the server confirms
        // the write.
        return Tasks.forResult(null);
    }

    /**
     * Writes every entry at once; a key is a path relative to this location (e.g.
     * "/visits/abc/status") and a null value deletes that path.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        MemoryDatabase.update(path, update);
        return Tasks.forResult(null);
    }
}
