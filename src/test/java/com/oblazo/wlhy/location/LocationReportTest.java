/*
 * Robolectric tests that grant location permissions, set a fix, and then call the location
 * module's run, start, pause, restart, close, stop and driverLogout through a HostExample. A local
 * TrackServer collects the reports posted for transport T1. Simulated waits check the report
 * timing: one minute for interval 1 and ten minutes for interval 0. Helpers poll the server for an
 * exact report count and the host output for the Event_LocationResult line each call sends back to
 * JS. A refused port checks the error event.
 */
package com.oblazo.wlhy.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.example.HostExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.TrackServer;

/** Track reporting, the shipment calls and driver logout. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    private final HostExample host = new HostExample().start();
    /**
     * Port 0 lets the system pick a free port, which the tests read back through port().
     */
    private final TrackServer server = new TrackServer(0);

    /**
     * Runs before each test, since every test gets a new instance: both location grants and a fix
     * at 116.397, 39.909.
     */
    public LocationReportTest() throws Exception {
        host.step("{'grant':['ACCESS_FINE_LOCATION','ACCESS_BACKGROUND_LOCATION']}");
        host.step("{'location':[116.397,39.909]}");
    }

    /**
     * After every test, logs the driver out to stop the service before the server goes down.
     */
    @After
    public void logout() throws Exception {
        host.step("{'call':'driverLogout'}");
        server.stop();
    }

    /**
     * A port of 1 in the notify URL gives a refused connection, which the error test relies on.
     */
    private List<String> run(int interval, int port) throws Exception {
        return host.step("{'call':'run','args':{'transportUuid':'T1','interval':" + interval
                + ",'notifyUrl':'http://127.0.0.1:" + port + "/notify'}}");
    }

    /** Waits for the server to hold n reports and returns the event of the last one. */
    private String reports(int n) throws Exception {
        JSONObject last = report(n);
        return last == null ? null : last.getString("event");
    }

    /**
     * Waits up to 100 × 50 ms for n reports, then 100 ms more so a surplus report is caught by the
     * exact count. An n of 0 checks that nothing came and returns null.
     */
    private JSONObject report(int n) throws Exception {
        for (int i = 0; i < 100 && server.reports("T1").size() < n; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertEquals(n, server.reports("T1").size());
        return n == 0 ? null : server.reports("T1").get(n - 1);
    }

    /** Waits for the Event_LocationResult of the event and returns its line. */
    private String reply(String event) throws Exception {
        // Each round, a zero sleep lets the host pass on pending output before host.out is
        // searched; after 100 rounds the test fails.
        for (int i = 0; i < 100; i++) {
            host.step("{'sleep':0}");
            for (String line : host.out) {
                if (line.startsWith("event Event_LocationResult") && line.contains("\"event\":\"" + event + "\"")) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply to " + event);
    }

    @Test
    public void runReportsTheTrackEachInterval() throws Exception {
        // With interval 1 the first track comes within 10 s and the second only between 60 and 70
        // s, one minute on.
        assertTrue(run(1, server.port()).contains("service .location.SendService action=null"));
        host.step("{'wait':10}");
        assertEquals(116.397, report(1).getDoubleValue("longitude"), 1e-9);
        assertEquals("track", reports(1));
        host.step("{'wait':50}");
        reports(1);
        host.step("{'wait':10}");
        assertEquals("track", reports(2));
    }

    @Test
    public void noIntervalMeansTenMinutesAndPauseHaltsTheTrackUntilRestart() throws Exception {
        // With interval 0 there is one report at 10 s and still one at 600 s, but two at 610 s.
        // Pause then posts report 3 and 1200 s bring no track; restart posts report 4, and a track
        // follows within 10 s as report 5.
        run(0, server.port());
        host.step("{'wait':10}");
        reports(1);
        host.step("{'wait':590}");
        reports(1);
        host.step("{'wait':10}");
        reports(2);
        host.step("{'call':'pause','args':{'isDriver':true}}");
        host.step("{'wait':1200}");
        assertEquals("pause", reports(3));
        host.step("{'call':'restart','args':{'isDriver':true}}");
        host.step("{'wait':10}");
        assertEquals("track", reports(5));
    }

    @Test
    public void startReportsAndTheReplyReachesJs() throws Exception {
        run(10, server.port());
        // The no given to start comes back under data. The reply event wraps the server's answer
        // as a string, here with count 1.
        host.step("{'call':'start','args':{'isDriver':true,'no':'N1'}}");
        assertEquals("N1", report(1).getJSONObject("data").getString("no"));
        assertEquals("event Event_LocationResult {\"result\":\"{\\\"code\\\":0,\\\"count\\\":1,\\\"event\\\":\\\"start\\\",\\\"transportUuid\\\":\\\"T1\\\"}\",\"event\":\"start\"}", reply("start"));
    }

    @Test
    public void pauseByOthersTakesAFixFirst() throws Exception {
        run(10, server.port());
        // Pause without isDriver first opens OnceLocationActivity and posts nothing until a fix
        // arrives. The new fix finishes request 1025 with -1, Android's RESULT_OK, and the pause
        // report carries its longitude 116.5.
        assertTrue(HostExample.has(host.step("{'call':'pause','args':{}}"), "page com.oblazo.wlhy.location.OnceLocationActivity"));
        reports(0);
        assertTrue(host.step("{'location':[116.5,39.95]}").contains("result 1025 -1 {}"));
        assertEquals(116.5, report(1).getDoubleValue("longitude"), 1e-9);
        assertEquals("pause", reports(1));
    }

    @Test
    public void restartAsksForPermissionAgainAndReports() throws Exception {
        run(10, server.port());
        // Restart asks for permission under request 1029 yet still posts its restart report.
        assertTrue(HostExample.has(host.step("{'call':'restart','args':{'isDriver':true}}"), "permission request 1029"));
        assertEquals("restart", reports(1));
    }

    @Test
    public void closeReportsStopAndStopsTheService() throws Exception {
        run(10, server.port());
        // Close stops SendService and posts stop; 20 s later there is still only one report, so no
        // track timer outlived it.
        assertTrue(host.step("{'call':'close','args':{'isDriver':true}}").contains("service stopped SendService"));
        assertEquals("stop", reports(1));
        host.step("{'wait':20}");
        reports(1);
    }

    @Test
    public void afterDriverLogoutCallsFailAndPostNothing() throws Exception {
        // After logout, the stop call answers with an error event and posts nothing.
        run(10, server.port());
        assertTrue(host.step("{'call':'driverLogout'}").contains("service stopped SendService"));
        assertTrue(host.step("{'call':'stop','args':{'isDriver':true}}")
                .contains("event Event_LocationResult {\"event\":\"stop\",\"error\":\"no report params, call run first\"}"));
        reports(0);
    }

    @Test
    public void aServerDownGivesAnErrorEvent() throws Exception {
        // Port 1 refuses the connection, so the reply to start carries the error text instead of a
        // result.
        run(10, 1);
        host.step("{'call':'start','args':{'isDriver':true}}");
        assertTrue(reply("start").contains("\"error\":\"Connection refused"));
    }
}
