/*
 * A fluent builder: setCommand stores one Command value, and build returns an explicit intent for
 * SecurityService. The command extra is added under KEY_COMMAND only when a command was set.
 */
package com.cysarel.appsecurity.security;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the explicit intent that starts or binds SecurityService, carrying a Command.
 */
public class SecurityIntentBuilder {
    /**
     * Package-private so that SecurityService reads the extra under this same key.
     */
    static final String KEY_COMMAND = "cmd";
    private final Context mContext;
    private int mCommand = Command.INVALID;

    public SecurityIntentBuilder(Context context) {
        mContext = context;
    }

    public SecurityIntentBuilder setCommand(@Command int command) {
        mCommand = command;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(mContext, SecurityService.class);
        // Without a command the intent carries no extra, and onStartCommand then reads
        // Command.INVALID.
        if (mCommand != Command.INVALID) {
            intent.putExtra(KEY_COMMAND, mCommand);
        }
        return intent;
    }
}
