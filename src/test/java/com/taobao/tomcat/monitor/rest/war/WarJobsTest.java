/*
 * Tests the war jobs over HTTP. These cover tree listings of the web application's files with a
 * loaded flag per class and jar, file content as text or Base64, the document base path, and the
 * 500 answer for paths that climb out of it. Class setup starts the monitor and keeps the
 * canonical document base, a webapp folder under the user's home, so expected values can be read
 * from disk.
 */
package com.taobao.tomcat.monitor.rest.war;

import static com.taobao.tomcat.monitor.MonitorTestSupport.fetch;
import static com.taobao.tomcat.monitor.MonitorTestSupport.get;
import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.tomcat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.tomcat.monitor.MonitorTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The war jobs, on the files the Tomcat stand-in's web application holds.
 */
public class WarJobsTest {

    private static File docBase;

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
        // getCanonicalFile resolves links and relative parts, so the path check below compares
        // against the resolved form.
        docBase = new File(System.getProperty("user.home"), "webapp").getCanonicalFile();
    }

    @Test
    public void treeListsTheFilesAndWhatTheLoaderLoaded() throws Exception {
        JsonNode root = json("/war");
        assertEquals("/", root.get("fileName").asText());
        assertTrue(root.toString().contains("\"fileName\":\"index.html\""));
        // lastModified in the listing is the file's modification time in milliseconds, the same
        // value File.lastModified gives.
        assertEquals(new File(docBase, "index.html").lastModified(), child(root, "index.html").get("lastModified").asLong());
        String classes = "/war/WEB-INF/classes/stubs/tomcat/webapp";
        // Greeting.class shows as loaded only after the request to /greet, so the order of check,
        // request, check matters. A run where that class was already loaded would fail the first
        // check.
        assertEquals(false, child(json(classes), "Greeting.class").get("loaded").asBoolean());
        fetch(tomcat + "/greet?name=x", "*/*");
        assertEquals(true, child(json(classes), "Greeting.class").get("loaded").asBoolean());
        JsonNode lib = json("/war/WEB-INF/lib");
        assertEquals(true, child(lib, "greeting-lib.jar").get("loaded").asBoolean());
        assertEquals(false, child(lib, "broken.jar").get("loaded").asBoolean());
    }

    @Test
    public void contentIsTextOrBase64ForImages() throws Exception {
        // Text files come back with their content type and the UTF-8 text itself. Images such as
        // logo.png come back Base64-encoded, and an entry inside a jar is read through the jar's
        // path.
        JsonNode page = json("/war/index.html/content");
        assertEquals("text/html", page.get("content-type").asText());
        assertEquals(new String(Files.readAllBytes(new File(docBase, "index.html").toPath()), "UTF-8"),
                page.get("body").asText());
        byte[] logo = Files.readAllBytes(new File(docBase, "images/logo.png").toPath());
        assertEquals(java.util.Base64.getEncoder().encodeToString(logo),
                json("/war/images/logo.png/content").get("body").asText());
        assertEquals("shouts a greeting\n",
                json("/war/WEB-INF/lib/greeting-lib.jar/readme.txt/content").get("body").asText());
        // Without /content, the file answers 303 with a Location that points at its content path.
        MonitorTestSupport.Reply file = get("/war/index.html", "application/json");
        assertEquals(303, file.status);
        assertTrue(file.location.endsWith("/war/index.html/content"));
    }

    @Test
    public void pathIsTheRepositoryAndClimbingOutIsRefused() throws Exception {
        // The path job answers with the document base followed by a trailing slash.
        assertEquals(docBase.getPath() + "/", get("/war/path", "application/json").body);
        // An encoded ".." that would leave the document base ends in a 500 for both a listing and
        // content. The sar job, by contrast, answers such paths with a not-exist message.
        assertEquals(500, get("/war/WEB-INF/%2E%2E/%2E%2E/etc", "application/json").status);
        assertEquals(500, get("/war/WEB-INF/%2E%2E/%2E%2E/etc/hostname/content", "application/json").status);
    }

    /**
     * Returns the subFiles entry with the given fileName, and fails the test with the whole node
     * printed if none matches.
     */
    private static JsonNode child(JsonNode node, String name) {
        for (JsonNode sub : node.get("subFiles")) {
            if (name.equals(sub.get("fileName").asText())) {
                return sub;
            }
        }
        throw new AssertionError(name + " not in " + node);
    }
}
