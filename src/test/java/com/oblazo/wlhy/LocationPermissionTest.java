/*
 * Drives the module's location permission flow through HostExample: checks with fine location
 * alone and with background, the explaining dialog before a request, the background request after
 * foreground is granted, and the settings dialog when an answer falls short.
 */
package com.oblazo.wlhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.oblazo.wlhy.example.HostExample.has;

import com.oblazo.wlhy.example.HostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The location permission checks and the two-step request. */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    private final HostExample host = new HostExample().start();

    @Test
    public void hasNormalLocationPermFollowsFineLocation() throws Exception {
        // A fresh Robolectric app starts without the permission, so the first check is false.
        assertTrue(host.step("{'call':'hasNormalLocationPerm'}").contains("callback hasNormalLocationPerm: false"));
        host.step("{'grant':['ACCESS_FINE_LOCATION']}");
        assertTrue(host.step("{'call':'hasNormalLocationPerm'}").contains("callback hasNormalLocationPerm: true"));
    }

    @Test
    public void verifyLocationPermAsksUnlessBackgroundIsGranted() throws Exception {
        host.step("{'grant':['ACCESS_FINE_LOCATION']}");
        List<String> lines = host.step("{'call':'verifyLocationPerm'}");
        // Fine location alone isn't enough: the call answers false and shows the dialog before any
        // request.
        assertTrue(lines.contains("callback verifyLocationPerm: false"));
        assertTrue(has(lines, "dialog \"温馨提示\" \"请授权"));
        assertTrue(host.step("{'click':'确定'}").contains("permission request 1029 [\"android.permission.ACCESS_FINE_LOCATION\"]"));

        host.step("{'grant':['ACCESS_BACKGROUND_LOCATION']}");
        lines = host.step("{'call':'verifyLocationPerm'}");
        // With both granted the call only answers; no dialog or request is printed.
        assertEquals(List.of("> {\"call\":\"verifyLocationPerm\"}", "callback verifyLocationPerm: true"), lines);
    }

    @Test
    public void requestAsksForegroundThenBackgroundThenSendsToSettings() throws Exception {
        host.step("{'call':'start','args':{'isDriver':true}}");
        // Granting foreground in the answer leads straight to a second request for background
        // only.
        assertTrue(host.step("{'answer':['ACCESS_FINE_LOCATION']}").contains("permission request 1030 [\"android.permission.ACCESS_BACKGROUND_LOCATION\"]"));
        assertTrue(has(host.step("{'answer':[]}"), "dialog \"温馨提示\" \"您当前未授权"));
        // The settings button opens this app's details page by action, with the package as data.
        assertTrue(host.step("{'click':'去设置'}").contains("page android.settings.APPLICATION_DETAILS_SETTINGS data=package:com.oblazo.wlhy extras={}"));
    }

    @Test
    public void answersShortOfBackgroundEndInTheSettingsDialog() throws Exception {
        host.step("{'call':'verifyLocationPerm'}");
        host.step("{'click':'确定'}");
        List<String> lines = host.step("{'answer':[]}");
        assertTrue(has(lines, "dialog \"温馨提示\" \"您当前未授权"));
        // Denying foreground skips the background request and goes straight to the settings
        // dialog.
        assertFalse(has(lines, "permission request"));

        host.step("{'call':'restart','args':{'isDriver':true}}");
        host.step("{'answer':['ACCESS_FINE_LOCATION']}");
        // Granting both in turn ends the flow with nothing further shown.
        lines = host.step("{'answer':['ACCESS_BACKGROUND_LOCATION']}");
        assertFalse(has(lines, "dialog"));
        assertFalse(has(lines, "permission request"));
    }
}
