// Sign-in stand-in for Firebase Authentication (a sign-in service that can't be had here).
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Holds the user signed in by the stand-in sign-in screen for the life of the process.
 * The uid is derived from the e-mail address: the first 28 hex digits of the SHA-256 of the
 * trimmed, lower-cased address, so the same address always gets the same uid.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }

    /** Called by the stand-in sign-in screen. */
    public FirebaseUser signIn(String email, String displayName) {
        mCurrentUser = new FirebaseUser(uidForEmail(email), email.trim(), displayName);
        return mCurrentUser;
    }

    public static String uidForEmail(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
            // The uid is derived from the address, whereas Firebase's own uids are assigned by the
            // service.
            return sb.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
