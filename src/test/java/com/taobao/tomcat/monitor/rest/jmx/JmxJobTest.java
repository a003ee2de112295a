/*
 * Checks that JMX reads reach the platform MBeans, while exec and write operations are refused
 * with 403 however the path is spelled.
 */
package com.taobao.tomcat.monitor.rest.jmx;

import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static org.junit.Assert.assertEquals;

import com.taobao.tomcat.monitor.MonitorTestSupport;

import java.lang.management.ManagementFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class JmxJobTest {

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
    }

    @Test
    public void readGoesThroughJolokia() throws Exception {
        // The read value must equal the running JVM's own runtime name.
        assertEquals(ManagementFactory.getRuntimeMXBean().getName(),
                json("/jmx/read/java.lang:type=Runtime/Name").get("value").asText());
    }

    @Test
    public void execAndWriteAreRefusedHoweverAsked() throws Exception {
        assertEquals(403, json("/jmx/exec/java.lang:type=Memory/gc").get("status").asInt());
        // A blank %20 segment with an upper-case WRITE, and an exec hidden in a p parameter, must
        // still give 403 in the JSON status.
        assertEquals(403, json("/jmx/%20/WRITE/java.lang:type=Memory/Verbose/true").get("status").asInt());
        assertEquals(403, json("/jmx/read?p=/exec/java.lang:type=Memory/gc").get("status").asInt());
    }
}
