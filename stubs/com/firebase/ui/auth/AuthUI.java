// Sign-in stand-in for FirebaseUI Auth: its builder opens the stand-in sign-in screen.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        public static class EmailBuilder {
            public EmailBuilder setRequireName(boolean requireName) { return this; }
            public EmailBuilder setAllowNewAccounts(boolean allow) { return this; }
            public IdpConfig build() { return new IdpConfig(); }
        }

        public static class PhoneBuilder {
            public PhoneBuilder setDefaultCountryIso(String iso) { return this; }
            public IdpConfig build() { return new IdpConfig(); }
        }
    }

    public static class SignInIntentBuilder {
        private int mTheme;

        /**
         * Providers and logo are ignored in this stub, unlike FirebaseUI, which offers the listed
         * providers and shows the logo on its sign-in screen.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) { return this; }
        public SignInIntentBuilder setTheme(int theme) { mTheme = theme; return this; }
        public SignInIntentBuilder setLogo(int logo) { return this; }

        /** An explicit intent for the stand-in sign-in screen. */
        public Intent build() {
            return new Intent()
                    .setClassName(SignInActivity.PACKAGE, SignInActivity.class.getName())
                    .putExtra(SignInActivity.EXTRA_THEME, mTheme);
        }
    }
}
