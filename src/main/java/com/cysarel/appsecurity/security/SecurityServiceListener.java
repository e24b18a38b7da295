/*
 * Pairs an ISecurityServiceListener with a name, and both can be replaced through setters. The
 * listener may be null, as the getter's @Nullable states, while the name is marked non-null.
 */
package com.cysarel.appsecurity.security;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SecurityServiceListener {
    @Nullable


    public ISecurityServiceListener getListener() {
        return mListener;
    }

    public void setListener(ISecurityServiceListener mListener) {
        this.mListener = mListener;
    }

    private ISecurityServiceListener mListener;

    @NonNull
    public String getName() {
        return mName;
    }

    public void setName(@NonNull String mName) {
        this.mName = mName;
    }

    private String mName;

    public SecurityServiceListener(ISecurityServiceListener iSecurityServiceListener, @NonNull String name) {
        mListener = iSecurityServiceListener;
        mName = name;
    }
}
