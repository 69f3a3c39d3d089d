/*
 * Checks that LocationUtils.getPermission reads both location grants: background alone gives NONE,
 * fine with background gives BACKGROUND, and fine alone gives FRONT.
 */
package com.oblazo.wlhy.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void getPermissionTellsNoneFrontAndBackground() {
        Application app = RuntimeEnvironment.getApplication();
        // Background is granted first to show it counts for nothing without fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(LocationUtils.LocationPerm.NONE, LocationUtils.getPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(LocationUtils.LocationPerm.BACKGROUND, LocationUtils.getPermission(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(LocationUtils.LocationPerm.FRONT, LocationUtils.getPermission(app));
    }
}
