// Error type of the in-memory working replacement of the Firebase Realtime Database client (it never cancels a listener).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
