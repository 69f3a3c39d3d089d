/*
 * Robolectric tests that drive a HostExample through JSON steps and check the keep-alive
 * AliveService and the assistant's WebSocket traffic. One test covers the service's notification,
 * its alarm 10 s ahead, the static pfd descriptor and the wake lock, including a teardown through
 * onRevoke. Others start the VPN-action service against a LoginServer bound to the port in the
 * gyb.websocket.url property, or against a plain socket that never answers. One checks the relay
 * server the service opens on port 13031. The await helper polls so that real-time network threads
 * can catch up with the host's simulated waits.
 */
package com.oblazo.wlhy.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.oblazo.wlhy.example.HostExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.LoginServer;

/** The keep-alive service and the assistant's WebSocket link. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    /**
     * A fresh host is started for every test, since JUnit builds a new instance of the class for
     * each test method.
     */
    private final HostExample host = new HostExample().start();

    /**
     * Stops any service a test left running and lets the host handle the stop with a zero sleep.
     * It then waits until port 13031 refuses connections, so a later test never meets the previous
     * relay server.
     */
    @After
    public void stopService() throws Exception {
        if (AliveService.getInstance() != null) {
            AliveService.getInstance().stop();
        }
        host.step("{'sleep':0}");
        // the local server closes its port on its own thread
        await(() -> !listens(13031));
    }

    /**
     * A completed TCP connect counts as listening, and the socket is closed at once; a refused or
     * failed connect gives false.
     */
    private static boolean listens(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls at most 300 times, 50 ms apart, about 15 s, then asserts once more, so a condition
     * that never holds fails the test instead of returning quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts the "played" lines the ringtone shadow logs. The log is kept for the whole test, so
     * callers compare against a count taken earlier.
     */
    private static long rings() {
        return ShadowLog.getLogsForTag("Ringtone").stream().filter(log -> log.msg.startsWith("played")).count();
    }

    private static LoginServer loginServer() throws InterruptedException {
        int port = URI.create(System.getProperty("gyb.websocket.url")).getPort();
        LoginServer server = new LoginServer(port);
        server.start();
        await(() -> listens(port));
        return server;
    }

    @Test
    public void keepAliveShowsItsNotificationAndBooksTheAlarmUntilStopped() throws Exception {
        List<String> lines = host.step("{'call':'run','args':{'transportUuid':'T1','notifyUrl':'http://127.0.0.1:1/'}}");
        assertTrue(lines.contains("notification 共运宝:  ⚑ 运单T1正在运输中..."));
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The next alarm must be due exactly 10 000 ms past the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 10000, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        assertNotNull(ReflectionHelpers.getStaticField(AliveService.class, "pfd"));
        AliveService.getInstance().stop();
        assertTrue(host.step("{'sleep':0}").contains("service stopped SendService"));
        assertNull(ReflectionHelpers.getStaticField(AliveService.class, "pfd"));
        assertNull(AliveService.getInstance());

        // revoked by the system after an alarm: destroyed without stop()
        host.step("{'call':'run','args':{'transportUuid':'T1','notifyUrl':'http://127.0.0.1:1/'}}");
        // Ten simulated seconds bring the alarm, which leaves the wake lock held. onRevoke must
        // then stop the service and release the lock without stop() being called.
        host.step("{'wait':10}");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AliveService.getInstance().onRevoke();
        assertTrue(host.step("{'sleep':0}").contains("service stopped SendService"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void linkBeatsWhenIdleRingsOnPushAndReconnects() throws Exception {
        LoginServer server = loginServer();
        // The vpn step starts AssistantService with the VpnService action, and the link then opens
        // exactly one connection to the login server.
        assertTrue(host.step("{'vpn':true}").contains("service .assistant.AssistantService action=android.net.VpnService"));
        await(() -> server.getConnections().size() == 1);
        // For the first 30 s of quiet the client sends nothing; only 10 s later does a single "HB"
        // heartbeat arrive.
        assertTrue(host.step("{'wait':30}").contains("toast Count3"));
        assertEquals(List.of(), server.received);
        host.step("{'wait':10}");
        await(() -> server.received.equals(List.of("HB")));

        // Baseline for rings: the pushed message adds one, the server closing adds another, and 10
        // s later comes a third.
        long rings = rings();
        server.broadcast("order 1");
        await(() -> ShadowLog.getLogsForTag("GybWebSocket").stream().anyMatch(log -> log.msg.equals("order 1")));
        await(() -> rings() == rings + 1);

        // Taken before the stop, so the sleep below measures from the close itself.
        long closed = System.currentTimeMillis();
        server.stop();
        await(() -> rings() == rings + 2);
        host.step("{'wait':10}");
        await(() -> rings() == rings + 3);
        LoginServer back = loginServer();
        host.step("{'wait':10}");
        await(() -> back.getConnections().size() == 1);
        // the close timers come due 10 s after each close and leave the new link alone
        Thread.sleep(Math.max(0, closed + 12000 - System.currentTimeMillis()));
        assertEquals(rings + 3, rings());
        // Exactly two "created" lines: the first link and the one made after the new server came
        // up, so no timer built a third.
        assertEquals(2, ShadowLog.getLogsForTag("GybWebSocket").stream().filter(log -> log.msg.equals("created")).count());
        back.stop();
    }

    @Test
    public void aSilentServerHoldsNeitherTheStartNorTheAlarms() throws Exception {
        // A plain ServerSocket accepts the TCP connect but never answers the WebSocket handshake;
        // a scheduled task closes it after 10 s.
        ServerSocket silent = new ServerSocket(URI.create(System.getProperty("gyb.websocket.url")).getPort());
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 10, TimeUnit.SECONDS);
        long start = System.currentTimeMillis();
        host.step("{'vpn':true}");
        // Starting must return within 5 s although the handshake hangs, and the count toast must
        // still reach Count4 after 40 simulated seconds.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(host.step("{'wait':40}").contains("toast Count4"));
        // Closes the socket in case the timer has not run yet; closing a ServerSocket a second
        // time does nothing.
        silent.close();
    }

    @Test
    public void localServerRelaysEachMessageToEveryClient() throws Exception {
        host.step("{'vpn':true}");
        await(() -> listens(13031));
        // Two clients on the relay port. A message from the first comes back to both, the sender
        // included, and each receives it once.
        GybWebSocketClient[] clients = {new GybWebSocketClient(URI.create("ws://127.0.0.1:13031")), new GybWebSocketClient(URI.create("ws://127.0.0.1:13031"))};
        for (GybWebSocketClient client : clients) {
            assertTrue(client.connectBlocking());
        }
        clients[0].send("hello");
        await(() -> clients[0].getReceiveCount() == 1 && clients[1].getReceiveCount() == 1);
        assertEquals(2, ShadowLog.getLogsForTag("GybWebSocket").stream().filter(log -> log.msg.equals("hello")).count());
        clients[0].close();
        clients[1].close();
    }
}
