/*
 * Callbacks a listener receives about user updates, sync state, sign-in failure, sign-out, saved
 * images, complex and connection changes.
 */
package com.cysarel.appsecurity.security;

public interface ISecurityServiceListener {
     void OnUpdateUser();
     void OnDataSyncing(Boolean isSyncing);
     void OnSignInFailure(SigninEvent event);
     void OnSignOut();
     void OnImageSaved(String path);
     void OnComplexChanged();
     void OnConnectedStateChanged();
}
