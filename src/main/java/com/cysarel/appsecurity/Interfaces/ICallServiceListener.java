/*
 * Callbacks that signal an incoming call starting or being cancelled.
 */
package com.cysarel.appsecurity.Interfaces;

public interface ICallServiceListener {
    void onIncomingCall();

    void onCallCancelled();
}
