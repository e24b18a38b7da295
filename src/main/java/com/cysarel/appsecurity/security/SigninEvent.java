/*
 * Sign-in result event passed to ISecurityServiceListener.OnSignInFailure, holding a success flag
 * and a message. The constructor overwrites the field defaults, so a null argument stays null.
 */
package com.cysarel.appsecurity.security;

import java.util.EventObject;

public class SigninEvent extends EventObject {
    private Boolean mIsSuccessfull = false;
    private String mMessage = "";

    public SigninEvent(Object source, Boolean isSuccessfull, String message) {
        super(source);
        mIsSuccessfull = isSuccessfull;
        mMessage = message;
    }

    public Boolean getIsSuccessfull() {
        return mIsSuccessfull;
    }
    public String getMessage() {
        return mMessage;
    }
}
