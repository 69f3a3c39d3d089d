/*
 * Permission checks for location, all of which need ACCESS_FINE_LOCATION to be granted.
 */
package com.oblazo.wlhy.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class LocationUtils {

    public enum LocationPerm {NONE, FRONT, BACKGROUND}

    public static boolean hasFrontLocationPerm(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 10 以下没有单独的后台定位权限，前台权限即可后台定位
     */
    public static LocationPerm getPermission(Context context) {
        // Without fine location the result is NONE, whatever the background permission says.
        if (!hasFrontLocationPerm(context)) {
            return LocationPerm.NONE;
        }
        // For example, fine granted on Android 9 gives BACKGROUND; on Android 10 or later it also
        // needs ACCESS_BACKGROUND_LOCATION, else FRONT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return LocationPerm.BACKGROUND;
        }
        return LocationPerm.FRONT;
    }
}
