/*
 * Keeps one app-wide record of the device's latest location using the fused location provider of
 * Google Play services. startLocationMonitoring builds a GoogleApiClient with this object as its
 * callbacks and connects it; onConnected then requests high-accuracy updates, and
 * onLocationChanged stores each fix in mLastLocation. getLastLocation returns that field, falling
 * back to the provider's last known fix, and stopLocationUpdates removes the updates and
 * disconnects.
 */
package com.cysarel.appsecurity.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationService implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created eagerly when the class loads, so all callers share its client, request and stored
     * location.
     */
    private static final LocationService service = new LocationService();
    public static LocationService getInstance() {      return service;    }

    private static final String TAG = "LocationService";
    private Location mLastLocation;
    /**
     * The Activity from the latest startLocationMonitoring call, used for the permission checks
     * and to build the client; it is null until that call.
     */
    private Activity mContext;

    /**
     * Returns null when no update has arrived yet and getLastKnown cannot ask the provider.
     */
    public Location getLastLocation() {
        if (mLastLocation == null)
            mLastLocation = getLastKnown();

        return mLastLocation;
    }

    public void startLocationMonitoring(Activity context) {
        mContext = context;
        // Nothing starts until the fine and coarse location permissions are granted, requested
        // with LOCATION_REQUEST. The request and client are created once, so later calls only reconnect.
        if (PermissionUtils.requestPermission(mContext, AppConstants.LOCATION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (mLocationRequest == null)
                createLocationRequest();

            if (mGoogleApiClient == null)
            {
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

            }

            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected())
                    mGoogleApiClient.connect();
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Google api client is null.");
                }
            }
        }
    }
    /**
     * Updates are removed before disconnecting because removal goes through the connected client.
     * A later startLocationMonitoring reconnects the same client, and onConnected requests updates
     * again.
     */
    public void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Google api client is null.");
            }
        }
    }

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        if (PermissionUtils.requestPermission(mContext, AppConstants.LOCATION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this);
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }
    @SuppressLint("MissingPermission")
    protected Location getLastKnown() {
        if (mContext != null && PermissionUtils.requestPermission(mContext, AppConstants.LOCATION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                && mGoogleApiClient != null) {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            return null;
        }
    }

    /**
     * High accuracy, with an update wanted every 10000 ms and updates from other requests accepted
     * as often as every 1000 ms.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {    }
}
