/*
 * Starts the monitor, confirms the banner answers 200, then stops it through the launcher stub. It
 * then checks that the named service locator is gone and that the port refuses connections.
 */
package com.taobao.tomcat.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import stubs.Launcher;

public class MonitorStopTest {

    @Test
    public void stopClosesTheRestServerAndShutsTheLocatorDown() throws Exception {
        MonitorTestSupport.startMonitor();
        assertEquals(200, MonitorTestSupport.get("/", "*/*").status);
        Launcher.stop();
        assertNull(MonitorTestSupport.locator());
        try {
            MonitorTestSupport.get("/", "*/*");
            fail("the REST server still answers");
        } catch (IOException refused) {
            // nothing listens
        }
    }
}
