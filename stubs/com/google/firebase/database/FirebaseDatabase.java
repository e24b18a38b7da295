// In-memory working replacement of the Firebase Realtime Database client (no server can be had here).
package com.google.firebase.database;

/**
 * The one database of the process; its data lives in MemoryDatabase until the process ends.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /**
     * The path may hold '/' and leading or trailing slashes, e.g. "/users/abc/firstName".
     */
    public DatabaseReference getReference(String path) {
        // Firebase throws on '.', '#', '$', '[' or ']'; this stub doesn't.
        return new DatabaseReference(MemoryDatabase.normalize(path));
    }
}
