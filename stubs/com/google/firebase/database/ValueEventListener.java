// Listener interface of the in-memory working replacement of the Firebase Realtime Database client.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /**
     * This stub never calls it; Firebase does when access is denied.
     */
    void onCancelled(DatabaseError error);
}
