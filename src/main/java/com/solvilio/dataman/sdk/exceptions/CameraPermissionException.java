package com.solvilio.dataman.sdk.exceptions;

/**
 * The camera connector can't connect because the app has not been granted the camera permission.
 */
public class CameraPermissionException extends Exception {
    /**
     * ReaderDevice catches this to ask the activity for the camera permission.
     */
    public CameraPermissionException(String message) {
        super(message);
    }
}
