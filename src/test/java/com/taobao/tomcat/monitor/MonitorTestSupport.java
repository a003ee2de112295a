/*
 * A test harness shared by the monitor tests. startMonitor captures the monitor's log, picks two
 * free ports, passes them and a document base through system properties, starts the launcher stub
 * and records both base URLs. The HTTP helpers all go through fetch, which returns status, body
 * and Location for any status. get, json and text need startMonitor first, since base is null
 * until then.
 */
package com.taobao.tomcat.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.tomcat.monitor.util.XUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;

import stubs.Launcher;

/**
 * Starts the monitor as the host does, on a free port of 127.0.0.1, and asks it over HTTP.
 */
public class MonitorTestSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * This is null before startMonitor, so get() then builds a URL starting with "null" and fails
     * with an IOException.
     */
    public static String base;

    /** the Tomcat stand-in's connector */
    public static String tomcat;

    /** every line the monitor logs */
    public static final List<String> LOG = new ArrayList<String>();

    /** held, since the log manager keeps loggers only weakly */
    private static final Logger MONITOR_LOGGER = Logger.getLogger("com.taobao.tomcat.monitor");

    public static void startMonitor() throws Exception {
        // A new handler is added on every call, so a JVM that starts the monitor twice records
        // each line twice. getMessage() is already the finished line built by LoggerProvider.
        MONITOR_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Synchronized because logging threads publish while logged() reads, and both lock
                // LOG.
                synchronized (LOG) {
                    LOG.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        int port = freePort();
        int tomcatPort = freePort();
        // These are set before Launcher.start(), which picks the ports up from the system
        // properties.
        System.setProperty("tomcat.monitor.http.port", String.valueOf(port));
        System.setProperty("tomcat.standin.port", String.valueOf(tomcatPort));
        System.setProperty("tomcat.standin.docbase", System.getProperty("user.home") + "/webapp");
        Launcher.start();
        // These are recorded only after a successful start, so if start throws they keep their
        // earlier values.
        base = "http://127.0.0.1:" + port;
        tomcat = "http://127.0.0.1:" + tomcatPort;
    }

    /** Runs the job again and again for two seconds while short-lived threads start and end. */
    public static void whileThreadsComeAndGo(Callable<?> job) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // Starts empty threads nonstop so the set of live threads keeps changing under the job.
        Thread churn = new Thread("churn") {
            @Override
            public void run() {
                while (!done.get()) {
                    new Thread().start();
                }
            }
        };
        churn.start();
        try {
            // The clock is checked once per pass, so the last call can run past two seconds. A job
            // that throws ends the loop and propagates after the finally block.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
                job.call();
            }
        } finally {
            // The finally block stops and joins the churn thread even when the job throws, so no
            // churn outlives the call.
            done.set(true);
            churn.join();
        }
    }

    public static int freePort() throws IOException {
        // Port 0 asks the OS for any free port, and the socket is closed again so the monitor can
        // bind that number.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    public static ServiceLocator locator() {
        // Returns null when no locator by that name exists, which MonitorStopTest asserts after
        // stopping.
        return ServiceLocatorFactory.getInstance().find(MonitorBootstrap.LOCATOR_NAME);
    }

    public static String logged() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    public static JsonNode json(String path) throws IOException {
        // The body is parsed whatever the status, so an error page that is not JSON makes readTree
        // throw.
        return MAPPER.readTree(get(path, "application/json").body);
    }

    public static String text(String path) throws IOException {
        return get(path, "text/plain").body;
    }

    public static Reply get(String path, String accept) throws IOException {
        return fetch(base + path, accept);
    }

    public static Reply fetch(String url, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", accept);
        // Redirects are not followed, so tests see the 3xx status and its Location header.
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        // From 400 up, getInputStream would throw, so the error stream is read instead. It can be
        // null when there is no body, which leaves the body empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = new byte[0];
        if (in != null) {
            // A length of 0 makes read start from a 4096-byte buffer and read to the end of the
            // stream.
            body = XUtils.read(in, 0);
            in.close();
        }
        // The body is always decoded as UTF-8. location is null when no Location header was sent.
        return new Reply(status, new String(body, Charset.forName("UTF-8")), connection.getHeaderField("Location"));
    }

    /**
     * An immutable reply holding the status, the decoded body, and the Location header or null.
     */
    public static class Reply {

        public final int status;

        public final String body;

        public final String location;

        Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }
}
