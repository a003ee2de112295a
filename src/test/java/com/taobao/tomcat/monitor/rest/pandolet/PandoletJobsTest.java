/*
 * Exercises the pandolet endpoints: listing modules, pandolets and methods; calling
 * MonitorPandolet and TomcatMetricsPandolet methods; the eagleeye command provider; and the health
 * roll-up. Most calls unwrap responseEntities.response through response(), while checks on an
 * error status or on a whole entity use json() or get(). The log-level test sets the level back to
 * 1, and the metrics switch is turned off and then turned back on by a config update.
 */
package com.taobao.tomcat.monitor.rest.pandolet;

import static com.taobao.tomcat.monitor.MonitorTestSupport.fetch;
import static com.taobao.tomcat.monitor.MonitorTestSupport.get;
import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static com.taobao.tomcat.monitor.MonitorTestSupport.tomcat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.tomcat.monitor.MonitorTestSupport;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pandolet jobs, through the container stand-in the monitor's pandolets are deployed in.
 */
public class PandoletJobsTest {

    /**
     * Method names are appended to this prefix to form each call's path.
     */
    private static final String MONITOR = "/pandolet/tomcat-monitor/MonitorPandolet/";

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
    }

    @Test
    public void modulesPandoletsAndMethodsWithTheirParameters() throws Exception {
        // Module and pandolet names are expected in sorted order. Methods are listed with their
        // parameter names in parentheses, and parameterless ones appear bare.
        assertEquals("[\"eagleeye-core\",\"tomcat-monitor\"]", response("/pandolet").toString());
        assertEquals("[\"MonitorPandolet\",\"TomcatMetricsPandolet\"]", response("/pandolet/tomcat-monitor").toString());
        String methods = response("/pandolet/tomcat-monitor/MonitorPandolet").toString();
        assertTrue(methods, methods.contains("\"setLogLevel(level)\"") && methods.contains("\"getRequestCount\""));
        assertTrue(text("/pandolet/tomcat-monitor/MonitorPandolet").contains("|updateMetricConfig"));
        assertTrue(text("/pandolet").contains("|eagleeye-core"));
        // An unknown pandolet is expected to give HTTP 404.
        assertEquals(404, get("/pandolet/tomcat-monitor/NoSuchPandolet", "application/json").status);
    }

    @Test
    public void monitorPandoletCountsAndReports() throws Exception {
        long first = response(MONITOR + "getRequestCount").asLong();
        // getRequestCount is expected to count its own calls, so the second call returns one more
        // than the first.
        assertEquals(first + 1, response(MONITOR + "getRequestCount").asLong());
        assertEquals("UP", response(MONITOR + "getHealthStatus").asText());
        JsonNode managers = json(MONITOR + "listManagers").get("responseEntities");
        assertEquals("{\"MonitorModuleManager\":true,\"RestfulResourceManager\":true,\"ScheduleJobManager\":true,"
                + "\"MetricsManager\":true}", managers.toString());
        // (?s) lets the pattern match the MetricsManager row anywhere in the text table.
        assertTrue(text(MONITOR + "listManagers").matches("(?s).*\\| MetricsManager +\\| true \\|.*"));
    }

    @Test
    public void monitorPandoletChangesLogLevelAndMetrics() throws Exception {
        // Level 3 turns info logging off and level 1 turns it back on. A non-numeric level must
        // give 400 in the body.
        assertTrue(response(MONITOR + "setLogLevel?level=3").asBoolean());
        assertFalse(LoggerProvider.LOGGER.isInfoEnabled());
        response(MONITOR + "setLogLevel?level=1");
        assertTrue(LoggerProvider.LOGGER.isInfoEnabled());
        assertEquals(400, json(MONITOR + "setLogLevel?level=debug").get("statusCode").asInt());

        response(MONITOR + "setMetricsEnabled?enabled=false");
        assertFalse(response(MONITOR + "isMetricsEnabled").asBoolean());
        // The config is the URL-encoded JSON {"collectLevel":"MAJOR"}. Applying it is expected to
        // turn the metrics switch back on and set MAJOR.
        assertTrue(response(MONITOR + "updateMetricConfig?config=%7B%22collectLevel%22%3A%22MAJOR%22%7D").asBoolean());
        assertTrue(response(MONITOR + "isMetricsEnabled").asBoolean());
        assertEquals("MAJOR", response("/pandolet/eagleeye-core/MetricsControl/getSettings").get("collectLevel").asText());
        // A blank or non-JSON config must be refused with false.
        assertFalse(response(MONITOR + "updateMetricConfig?config=%20").asBoolean());
        assertFalse(response(MONITOR + "updateMetricConfig?config=not-json").asBoolean());
    }

    @Test
    public void tomcatMetricsAndTheirFailureGaugesFollowTheConnector() throws Exception {
        fetch(tomcat + "/index.html", "*/*");
        // A bad form post produces one parameters parse failure for the failure gauge.
        HttpURLConnection form = (HttpURLConnection) new URL(tomcat + "/form").openConnection();
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = form.getOutputStream();
        out.write("a=%zz".getBytes("UTF-8"));
        out.close();
        assertEquals(400, form.getResponseCode());
        int served = json("/connector/stats").get(0).get("requestCount").asInt();
        // the pandolet collects again only 5 s after the last collection, the first counted from init
        long deadline = System.currentTimeMillis() + 10000;
        String metric = "/pandolet/tomcat-monitor/TomcatMetricsPandolet/getTotalRequestCount";
        // Polls every 250 ms until the metric catches up with the connector count. The 10-second
        // deadline covers the 5-second collection gap.
        while (response(metric).asInt() != served && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        assertEquals(served, response(metric).asInt());
        assertEquals(10, response("/pandolet/tomcat-monitor/TomcatMetricsPandolet/getThreadMaxPoolSize").asInt());
        JsonNode gauges = json("/metrics").get("tomcat");
        // An absolute count of 1: a single parse failure is expected in the tomcat gauges, out of
        // seven gauges in all.
        assertEquals(1, gauges.get("middleware.tomcat.http.failure.count{type=PARAMETERS_PARSE_FAILURE}").asInt());
        assertEquals(7, gauges.size());
    }

    @Test
    public void commandProviderRunsTheModulesCommands() throws Exception {
        String commands = response("/pandolet/eagleeye-core/commandProvider").toString();
        // Commands are listed with their argument names, such as stat(arg0).
        assertTrue(commands, commands.contains("\"stat(arg0)\"") && commands.contains("\"loggers\""));
        assertEquals("[tomcat]", response("/pandolet/eagleeye-core/commandProvider/loggers").asText());
        // stat on an unknown logger is expected to answer with a message, not an error status.
        assertEquals("no stat logger nope", response("/pandolet/eagleeye-core/commandProvider/stat?arg0=nope").asText());
    }

    @Test
    public void healthAsksEachModulesHealthMethod() throws Exception {
        // Each module's health is reported under its name: UNKNOWN for eagleeye-core and UP for
        // tomcat-monitor.
        assertEquals("{\"eagleeye-core\":\"UNKNOWN\",\"tomcat-monitor\":\"UP\"}",
                get("/health/pandolet", "application/json").body);
    }

    /**
     * Both levels are read with get(), so a reply without them fails here with a
     * NullPointerException.
     */
    private static JsonNode response(String path) throws Exception {
        return json(path).get("responseEntities").get("response");
    }
}
