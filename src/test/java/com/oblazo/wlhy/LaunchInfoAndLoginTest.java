/*
 * Checks that a WeChat launch's extInfo reaches JS exactly once per launch and that Alipay login
 * ends in one Event_AuthResult, driving the app through HostExample steps.
 */
package com.oblazo.wlhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblazo.wlhy.example.HostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** WeChat launch info and Alipay login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchInfoAndLoginTest {

    /**
     * JUnit makes a new test instance per method, so each test starts with its own host and
     * activity.
     */
    private final HostExample host = new HostExample().start();

    @Test
    public void wxJumpInfoIsHandedToJsOnce() throws Exception {
        assertTrue(host.step("{'wechat':'A'}").contains("page io.dcloud.PandoraEntryActivity data=null extras={}"));
        assertTrue(host.step("{'call':'getWxJumpInfo'}").contains("callback getWxJumpInfo: {\"wxJumpInfo\":\"A\"}"));
        // The second read gets an empty object, so the value is handed out only once.
        assertTrue(host.step("{'call':'getWxJumpInfo'}").contains("callback getWxJumpInfo: {}"));
        host.step("{'wechat':'B'}");
        assertTrue(host.step("{'call':'getWxJumpInfo'}").contains("callback getWxJumpInfo: {\"wxJumpInfo\":\"B\"}"));
    }

    @Test
    public void alipayLoginFiresTheAuthResult() throws Exception {
        List<String> lines = host.step("{'call':'alipayLogin','args':{'authInfo':'app_id=1&sign=x'}}");
        assertTrue(HostExample.has(lines, "page com.oblazo.wlhy.alipay.AlipayLoginActivity"));
        // The real-time sleep lets the auth thread finish; its posted result is delivered in that
        // step's settle.
        lines.addAll(host.step("{'sleep':1}"));
        assertTrue(lines.contains("event Event_AuthResult {\"authResult\":\"{\\\"resultStatus\\\":\\\"6001\\\",\\\"result\\\":\\\"\\\"}\"}"));
        assertEquals(1, lines.stream().filter(line -> line.startsWith("event ")).count());
    }
}
