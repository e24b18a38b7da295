/*
 * Event that carries whether login succeeded, along with the source object held by EventObject.
 */
package com.cysarel.appsecurity.security;

import java.util.EventObject;

public class LoginEvent extends EventObject {
    private Boolean mIsLoggedIn = false;

    public LoginEvent(Object source, Boolean isLoggedIn) {
        super(source);
        mIsLoggedIn = isLoggedIn;
    }

    public Boolean getIsLoggedIn() {
        return mIsLoggedIn;
    }
}
