/*
 * All tests share one monitor that start() launches once for the class. Each test calls an
 * endpoint through MonitorTestSupport and asserts on the body, either as text or as parsed JSON.
 */
package com.taobao.tomcat.monitor;

import static com.taobao.tomcat.monitor.MonitorTestSupport.base;
import static com.taobao.tomcat.monitor.MonitorTestSupport.get;
import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The banner, WADL, environment, Tomcat version, health and metrics jobs, once the host has
 * started the monitor.
 */
public class MonitorStartTest {

    @BeforeClass
    public static void start() throws Exception {
        // Set before the start so the environment resource reports it. The password property and
        // -Dproject.name are expected from the JVM's launch arguments, not from here.
        System.setProperty("demo.db.user", "admin");
        MonitorTestSupport.startMonitor();
    }

    @Test
    public void bannerPointsAtTheWadlThatListsTheResources() throws Exception {
        String banner = text("/");
        assertTrue(banner, banner.contains("Hi, This is Tomcat Monitor."));
        // base is set by startMonitor, so the banner must advertise the exact host and port the
        // test started on.
        assertTrue(banner, banner.contains(base + "/application.wadl"));
        String wadl = get("/application.wadl", "*/*").body;
        assertTrue(wadl.contains("path=\"/memory/info\"") && wadl.contains("path=\"/thread/stack\""));
    }

    @Test
    public void environmentMasksSecretsAndShowsTheRest() throws Exception {
        JsonNode env = json("/env");
        // The password value must be six asterisks both here and in the matching -D launch
        // argument, while demo.db.user, set in start(), comes back unchanged.
        assertEquals("******", env.get("systemProperties").get("demo.db.password").asText());
        assertEquals("admin", env.get("systemProperties").get("demo.db.user").asText());
        String vmArguments = env.get("vmArguments").toString();
        assertTrue(vmArguments, vmArguments.contains("-Dproject.name=demo"));
        assertTrue(vmArguments, vmArguments.contains("-Ddemo.db.password=******") && !vmArguments.contains("hunter2"));
        assertTrue(env.get("systemEnvironment").has("PATH"));
        // Only the key is checked, not its value.
        assertTrue(env.get("osConfig").has("/proc/sys/fs/file-max"));
    }

    @Test
    public void tomcatVersionTellsTheJvm() throws Exception {
        JsonNode version = json("/version/tomcat");
        // jvm_version must equal this JVM's java.runtime.version, which shows the resource reports
        // the JVM the test itself runs in.
        assertEquals(System.getProperty("java.runtime.version"), version.get("jvm_version").asText());
        assertTrue(text("/version/tomcat").contains(System.getProperty("java.home")));
    }

    @Test
    public void healthRunsTheMonitorsIndicatorWithOrWithoutCallback() throws Exception {
        // This is an exact string compare, so key order and spacing in the JSON body matter.
        assertEquals("{\"status\":\"UP\",\"monitor\":{\"status\":\"UP\"}}", get("/health", "*/*").body);
        // With ?callback=cb the body is wrapped as cb(...), and the single-indicator path returns
        // only that indicator's status.
        assertEquals("cb({\"status\":\"UP\"})", get("/health/monitor?callback=cb", "*/*").body);
        // A callback that is not a plain name, here x=alert(1) URL-encoded, is dropped and plain
        // JSON comes back.
        assertEquals("{\"status\":\"UP\"}", get("/health/tomcat-monitor/monitor?callback=x%3Dalert(1)", "*/*").body);
    }

    @Test
    public void metricsListsTheRegisteredGauges() throws Exception {
        // The gauge is registered after the monitor started, so the metrics resource must read the
        // registry on each request.
        MetricManager.register("demo", MetricName.build("demo.answer"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return 42;
            }
        });
        // The JSON groups gauges by their group name first, then by metric name.
        assertEquals(42, json("/metrics").get("demo").get("demo.answer").asInt());
    }
}
