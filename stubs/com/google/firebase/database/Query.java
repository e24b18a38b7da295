// Query of the in-memory working replacement of the Firebase Realtime Database client (no server can be had here).
package com.google.firebase.database;

/**
 * A location, optionally ordered by a child's value and filtered to a range of those values.
 * Listeners are called on the main looper.
 */
public class Query {
    final String path;
    final String orderByChild;
    final Object startAt;
    final Object endAt;

    Query(String path, String orderByChild, Object startAt, Object endAt) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * Nothing to do: all data is held in memory.
     */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * Orders the children by the value at the given child path: nulls first, then booleans,
     * numbers, strings and nodes; equal values by key.
     */
    public Query orderByChild(String childPath) {
        return new Query(path, MemoryDatabase.normalize(childPath), startAt, endAt);
    }

    /**
     * Keeps only the children whose ordered value comes at or after the given value.
     */
    public Query startAt(double value) {
        // The range is ignored here unless orderByChild is set; Firebase then filters by priority.
        return new Query(path, orderByChild, value, endAt);
    }

    /**
     * Keeps only the children whose ordered value is the given value.
     */
    public Query equalTo(String value) {
        return new Query(path, orderByChild, value, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryDatabase.addListener(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryDatabase.addListener(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryDatabase.addListener(this, null, listener, false);
        return listener;
    }

    /**
     * Stops delivery at once, also of events already posted and not yet delivered.
     */
    public void removeEventListener(ValueEventListener listener) {
        MemoryDatabase.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryDatabase.removeListener(path, listener);
    }
}
