// Sign-in stand-in for Firebase Authentication: the signed-in user.
package com.google.firebase.auth;

/**
 * Holds only uid, e-mail and name, unlike Firebase's abstract FirebaseUser with many more members.
 */
public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;

    FirebaseUser(String uid, String email, String displayName) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getUid() { return mUid; }
    public String getEmail() { return mEmail; }
    public String getDisplayName() { return mDisplayName; }
}
