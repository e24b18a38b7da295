// Server value placeholders of the in-memory working replacement of the Firebase Realtime Database client.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /**
     * Replaced by System.currentTimeMillis() (a Long) when the write that carries it is applied.
     */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
