/*
 * Sends requests to the test Tomcat server and checks the connector endpoints and scheduled jobs
 * against them. Counters are compared before and after, so only the requests sent in between
 * count. The in-flight checks run a /sleep request on a background thread and poll until it
 * appears. The helpers find jobs by name, send in the background, wait for the slow request, and
 * post raw form bodies.
 */
package com.taobao.tomcat.monitor.rest.connector;

import static com.taobao.tomcat.monitor.MonitorTestSupport.fetch;
import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.locator;
import static com.taobao.tomcat.monitor.MonitorTestSupport.logged;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static com.taobao.tomcat.monitor.MonitorTestSupport.tomcat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.eagleeye.EagleEye;
import com.taobao.tomcat.monitor.MonitorTestSupport;
import com.taobao.tomcat.monitor.framework.ScheduleJob;
import com.taobao.tomcat.monitor.framework.ScheduleJobManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connector jobs, on requests the test sends to the Tomcat stand-in.
 */
public class ConnectorJobsTest {

    /**
     * The connector's name, derived once from the server URL's port.
     */
    private static String connector;

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
        // Takes everything after the last colon, so a URL ending in ":18080" gives
        // "http-nio-18080".
        connector = "http-nio-" + tomcat.substring(tomcat.lastIndexOf(':') + 1);
    }

    @Test
    public void statsCountTheRequestsSent() throws Exception {
        JsonNode before = json("/connector/stats").get(0);
        // The page is fetched four times in all, so its body length is counted four times in
        // bytesSent.
        int page = fetch(tomcat + "/index.html", "*/*").body.length();
        for (int i = 0; i < 3; i++) {
            fetch(tomcat + "/index.html", "*/*");
        }
        // The missing page counts as the one error.
        int missing = fetch(tomcat + "/missing.html", "*/*").body.length();
        fetch(tomcat + "/sleep?ms=300", "*/*");
        JsonNode after = json("/connector/stats").get(0);
        assertEquals(connector, after.get("name").asText());
        // 6 = the first fetch + 3 + the missing page + the sleep.
        assertEquals(6, after.get("requestCount").asInt() - before.get("requestCount").asInt());
        assertEquals(1, after.get("errorCount").asInt() - before.get("errorCount").asInt());
        // The sleep request is expected to send the body "slept 300", so its length is added to
        // the total.
        assertEquals(4 * page + missing + "slept 300".length(),
                after.get("bytesSent").asLong() - before.get("bytesSent").asLong());
        // The 300 ms sleep sets a floor for maxTime.
        assertTrue(after.get("maxTime").asLong() >= 300);
        assertTrue(text("/connector/stats").contains("| " + connector + " |"));
    }

    @Test
    public void threadPoolIsTheConnectorsWorkers() throws Exception {
        JsonNode pool = json("/connector/threadpool").get(0);
        assertEquals(10, pool.get("maxPoolSize").asInt());
        assertEquals(2, pool.get("minPoolSize").asInt());
        assertTrue(pool.get("threadCount").asInt() >= 2);
        assertTrue(text("/connector/threadpool").contains("| " + connector + " |"));
    }

    @Test
    public void topShowsTheRequestInFlightAndAliveLeavesEndedOnesOut() throws Exception {
        // 1500 ms keeps the request in flight long enough to be seen in its SERVICE stage.
        Thread slow = sendInBackground("/sleep?ms=1500");
        JsonNode running = waitForSlowRequest("/connector/top?alive=true", "currentUri");
        assertEquals("SERVICE", running.get("stage").asText());
        // alive=true is expected to leave out every entry that has ENDED.
        for (JsonNode stat : json("/connector/top?alive=true")) {
            assertNotEquals("ENDED", stat.get("stage").asText());
        }
        // Waits until the request finishes, so it shows as ENDED in the full list.
        slow.join();
        assertTrue(json("/connector/top").toString().contains("\"stage\":\"ENDED\""));
        assertTrue(text("/connector/top").contains("| ENDED "));
    }

    @Test
    public void failureStatsCountWhatTheConnectorSaw() throws Exception {
        JsonNode before = json("/connector/failureStats").get(0).get("requestFailureCounts");
        // 2,097,153 characters, one over 2 MiB.
        char[] big = new char[2 * 1024 * 1024 + 1];
        Arrays.fill(big, 'a');
        // The bad escape %zz is a parameters parse failure, and the body "x" sent as multipart
        // gives 415. The large body, sent first with a length and then chunked, is expected to
        // give 400 each time.
        assertEquals(400, post("application/x-www-form-urlencoded", "a=%zz", false));
        assertEquals(415, post("multipart/form-data", "x", false));
        assertEquals(400, post("application/x-www-form-urlencoded", new String(big), false));
        assertEquals(400, post("application/x-www-form-urlencoded", new String(big), true));
        JsonNode after = json("/connector/failureStats").get(0).get("requestFailureCounts");
        for (String type : new String[] {"PARAMETERS_PARSE_FAILURE", "INVALID_CONTENT_TYPE_FAILURE",
                "REQUEST_POST_TOO_LARGE_FAILURE", "REQUEST_CHUNKED_POST_TOO_LARGE_FAILURE"}) {
            // Each failure type must rise by exactly one across the four posts.
            assertEquals(type, 1, after.get(type).asInt() - before.get(type).asInt());
        }
        // This is an absolute count, not a difference, because no test posts a file upload.
        assertEquals(0, after.get("FILE_UPLOAD_EXCEPTION").asInt());
        assertTrue(text("/connector/failureStats").startsWith("ConnectorName:" + connector));
    }

    @Test
    public void slowListsTheRequestsRunningLongerThanAsked() throws Exception {
        // Checked before the slow request starts, so nothing should be running past 100 ms.
        assertEquals(0, json("/connector/slow?rt=100").size());
        Thread slow = sendInBackground("/sleep?ms=1500");
        JsonNode info = waitForSlowRequest("/connector/slow?rt=200", "uri");
        assertEquals(connector, info.get("connector").asText());
        assertTrue(info.get("processingTime").asLong() > 200);
        // Scans all live threads for the one whose id the entry reports. worker stays empty if
        // none matches.
        String worker = "";
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            worker = thread.getId() == info.get("threadId").asLong() ? thread.getName() : worker;
        }
        assertTrue(worker, worker.startsWith(connector + "-exec-"));
        assertTrue(text("/connector/slow?rt=200").contains("| /sleep "));
        slow.join();
    }

    @Test
    public void tomcatVersionIsTheServersOwn() throws Exception {
        JsonNode version = json("/version/tomcat");
        assertEquals("Tomcat stand-in/7.0", version.get("server_info").asText());
        assertEquals(false, version.get("production_mode").asBoolean());
    }

    @Test
    public void scheduledJobsLogTheConnectorTablesAndStatLines() throws Exception {
        // The global stats job runs on each side of a request, then the roll-log job runs. The log
        // must then hold the connector name on its own line and request_count.
        ScheduleJob globalStats = job("ConnectorGlobalStatsScheduleJob");
        globalStats.run();
        fetch(tomcat + "/index.html", "*/*");
        globalStats.run();
        job("ConnectorGlobalStatsRollLogScheduleJob").run();
        assertTrue(logged(), logged().contains(connector + "\n") && logged().contains("request_count"));

        // 1600 ms leaves time for the request to pass the 1100 ms threshold before the
        // slow-connection job runs.
        Thread slow = sendInBackground("/sleep?ms=1600");
        waitForSlowRequest("/connector/slow?rt=1100", "uri");
        job("SlowConnectionScheduleJob").run();
        job("SlowConnectionRollLogScheduleJob").run();
        assertTrue(logged(), logged().contains("/sleep"));
        slow.join();

        // One parse failure is sent so the failed-request job has something to count.
        post("application/x-www-form-urlencoded", "a=%zz", false);
        job("FailedRequestInfoScheduleJob").run();
        int requests = json("/connector/stats").get(0).get("requestCount").asInt();
        // The first value under the total-request key for this connector must equal the
        // requestCount reported by the stats endpoint.
        assertEquals(requests, EagleEye.statLogger("tomcat").getStats()
                .get("GLOBAL_REQUEST_STAT|TOTAL_REQUEST_COUNT|" + connector)[0]);
        assertTrue(EagleEye.statLogger("tomcat").getStats()
                .get("PARAMETERS_PARSE_FAILURE|GLOBAL_REQUEST_FAILURE_COUNT|" + connector)[0] >= 1);
    }

    /**
     * Jobs are matched by their toString. An unknown name fails with an AssertionError that
     * carries it.
     */
    private static ScheduleJob job(String name) {
        for (ScheduleJob job : locator().getService(ScheduleJobManager.class).listScheduleJobs()) {
            if (job.toString().equals(name)) {
                return job;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * An exception is rethrown on this thread, not the caller's. join in the caller returns either
     * way.
     */
    private static Thread sendInBackground(final String path) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    fetch(tomcat + path, "*/*");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        thread.start();
        return thread;
    }

    /** the first entry whose field is /sleep, once there is one and its stage, read apart from the uri, has left NEW */
    private static JsonNode waitForSlowRequest(String path, String field) throws Exception {
        // Up to 100 polls, 50 ms apart. path() gives a missing node instead of null, so entries
        // lacking the field are skipped without an exception.
        for (int i = 0; i < 100; i++) {
            for (JsonNode entry : json(path)) {
                if ("/sleep".equals(entry.path(field).asText()) && !"NEW".equals(entry.path("stage").asText())) {
                    return entry;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no /sleep in " + path);
    }

    /**
     * setDoOutput makes this a POST. Chunked mode with 8192-byte chunks sends the body with no
     * length. getResponseCode returns 4xx codes without throwing.
     */
    private static int post(String contentType, String body, boolean chunked) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(tomcat + "/form").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        if (chunked) {
            connection.setChunkedStreamingMode(8192);
        }
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return connection.getResponseCode();
    }
}
