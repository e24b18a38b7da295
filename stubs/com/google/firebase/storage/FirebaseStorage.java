// Working replacement of the Firebase Storage client that keeps the bytes in local files (no server can be had here).
package com.google.firebase.storage;

import java.io.File;

/**
 * The one storage of the process: the folder firebase-storage under java.io.tmpdir.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
    }
}
