// Sign-in stand-in for FirebaseUI Auth: error codes of a failed sign-in.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;
}
