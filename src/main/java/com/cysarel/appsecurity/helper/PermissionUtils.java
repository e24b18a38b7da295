package com.cysarel.appsecurity.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and asks for the missing ones.
 */
public class PermissionUtils {

    /**
     * True when every permission is already granted; otherwise asks for the missing ones with the
     * request code (the answer arrives in the activity's onRequestPermissionsResult) and returns false.
     */
    public static boolean requestPermission(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are collected, so the dialog never asks again for
            // one the user already allowed.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // This is also true when no permissions are passed at all.
        if (missing.isEmpty()) {
            return true;
        }
        // The answer comes later. A false return means "asked", not "denied".
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }
}
