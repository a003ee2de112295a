/*
 * Records one stat on the "demo" stat logger before the tests, then reads the logger list and that
 * logger's latest values back through the eagleeye endpoints.
 */
package com.taobao.tomcat.monitor.rest.eagleeye;

import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.eagleeye.EagleEye;
import com.taobao.tomcat.monitor.MonitorTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The eagleeye jobs, through the eagleeye-core module's StatLog pandolet.
 */
public class EagleEyeJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
        // Records the values 3 and 42 under the keys "orders" and "paid". The endpoint is expected
        // to report them under the joined key "orders|paid".
        EagleEye.statLogger("demo").stat("orders", "paid").arraySet(new long[] {3, 42});
    }

    @Test
    public void loggersAreListedWithOrWithoutTheirStats() throws Exception {
        // Both loggers are expected, in name order, and the details list holds one entry for each.
        assertEquals("[\"demo\",\"tomcat\"]", json("/eagleeye/loggers").toString());
        JsonNode details = json("/eagleeye/loggers?details=true");
        assertEquals(2, details.size());
        assertEquals("demo", details.get(0).get("responseEntities").get("loggerName").asText());
    }

    @Test
    public void oneLoggersStatsAreItsLatestValues() throws Exception {
        JsonNode stat = json("/eagleeye/loggers/demo").get("responseEntities");
        assertEquals("[3,42]", stat.get("stats").get("orders|paid").toString());
        assertTrue(stat.get("time").asLong() > 0);
        // An unknown logger is reported as 404 in the body's statusCode field, read through
        // json().
        assertEquals(404, json("/eagleeye/loggers/nope").get("statusCode").asInt());
    }
}
