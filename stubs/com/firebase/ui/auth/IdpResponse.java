// Sign-in stand-in for FirebaseUI Auth: the result of the sign-in screen.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_PROVIDER = "idp_provider";
    static final String EXTRA_ERROR_CODE = "idp_error_code";
    private final FirebaseUiException mError;

    private IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    /** Null when the guard backed out of sign-in (no result intent). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_PROVIDER) || data.hasExtra(EXTRA_ERROR_CODE))) return null;
        int code = data.getIntExtra(EXTRA_ERROR_CODE, -1);
        return new IdpResponse(code < 0 ? null : new FirebaseUiException(code, "Sign-in failed"));
    }

    public FirebaseUiException getError() {
        return mError;
    }
}
