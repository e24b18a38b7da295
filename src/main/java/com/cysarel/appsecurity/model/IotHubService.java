/*
 * Ties one IotHub to its own MqttHelper. The constructor creates the helper and attaches the
 * listener; connect hands the stored context, hub and security service to it; disconnect detaches
 * the listener before tearing the helper down.
 */
package com.cysarel.appsecurity.model;

import android.content.Context;

import com.cysarel.appsecurity.Interfaces.IMqtt;
import com.cysarel.appsecurity.helper.MqttHelper;
import com.cysarel.appsecurity.security.SecurityService;

public class IotHubService {

    private MqttHelper mService;
    private IotHub mHub;
    private Context mContext;
    private SecurityService.SecurityServiceInterface mSecurity;


    public MqttHelper getmService() {
        return mService;
    }

    public IotHub getmHub() {
        return mHub;
    }

    public IotHubService(IotHub hub, IMqtt listener, Context context, SecurityService.SecurityServiceInterface security) {
        mHub = hub;
        mService = new MqttHelper();
        mService.setListener(listener);
        mContext =context;
        mSecurity = security;

    }

    public void connect() {
        mService.initialiseForUser(mContext, mHub, mSecurity);
    }

    /**
     * mService is nulled afterwards, so a repeated call does nothing and getmService then returns
     * null.
     */
    public void disconnect() {

        if (mService != null) {
            mService.setListener(null);
            mService.disconnect();
            mService = null;
        }

    }





}
