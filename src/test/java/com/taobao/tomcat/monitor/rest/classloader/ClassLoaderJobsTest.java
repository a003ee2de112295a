/*
 * Starts the monitor and checks the class loader endpoints against the jars in the web
 * application's WEB-INF/lib under the user's home. It covers listing jars by load state and
 * locating a class or a jar, in both JSON and plain-text form.
 */
package com.taobao.tomcat.monitor.rest.classloader;

import static com.taobao.tomcat.monitor.MonitorTestSupport.get;
import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.tomcat.monitor.MonitorTestSupport;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The class loader jobs, on the jars the Tomcat stand-in's web application holds.
 */
public class ClassLoaderJobsTest {

    private static String lib;

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
        // The canonical form lets the expected strings compare equal to the paths the endpoints
        // are expected to report.
        lib = new File(System.getProperty("user.home"), "webapp/WEB-INF/lib").getCanonicalPath();
    }

    @Test
    public void jarsAreLoadedUnloadedOrAll() throws Exception {
        JsonNode loaded = json("/classloader/jars?type=loaded");
        // Exactly one jar is expected to be loaded. The unloaded list starts with broken.jar,
        // marked false, and the full list of three ends with a jar from the sar lib directory.
        assertEquals(1, loaded.size());
        assertEquals(lib + "/greeting-lib.jar", loaded.get(0).get("path").asText());
        JsonNode unloaded = json("/classloader/jars?type=unloaded");
        assertEquals(lib + "/broken.jar", unloaded.get(0).get("path").asText());
        assertEquals(false, unloaded.get(0).get("loaded").asBoolean());
        JsonNode all = json("/classloader/jars");
        assertEquals(3, all.size());
        assertEquals("Pandora", all.get(2).get("type").asText());
        assertTrue(all.get(2).get("path").asText().endsWith("/sar/lib/pandora-standin.jar"));
        // Asking for LOADED in upper case is expected to give the loaded listing, here in text
        // form.
        assertTrue(text("/classloader/jars?type=LOADED").startsWith("Loaded by WebappClassLoader:"));
        String table = text("/classloader/jars");
        // (?s) lets .* cross lines, so the regex finds broken.jar's row anywhere in the table with
        // false in the next cell.
        assertTrue(table, table.matches("(?s).*broken\\.jar +\\| false.*"));
    }

    @Test
    public void locateFindsAClassInItsJarOrAJarByName() throws Exception {
        // A class packed in a jar is located by a jar: URL with a !/ entry path, while one from
        // WEB-INF/classes is located by a plain file path.
        assertEquals("jar:file:" + lib + "/greeting-lib.jar!/stubs/tomcat/webapp/Shout.class",
                json("/classloader/locate?class=stubs.tomcat.webapp.Shout").get(0).get("location").asText());
        assertTrue(json("/classloader/locate?class=stubs.tomcat.webapp.Greeting").get(0).get("location").asText()
                .endsWith("/WEB-INF/classes/stubs/tomcat/webapp/Greeting.class"));
        // jar= is matched against a name fragment, so "broken" finds broken.jar.
        assertEquals(lib + "/broken.jar", json("/classloader/locate?jar=broken").get(0).get("location").asText());
        assertTrue(text("/classloader/locate?jar=greeting").contains("greeting-lib.jar"));
        // An empty class name together with a jar name that is only a space (%20) is expected to
        // give HTTP 500.
        assertEquals(500, get("/classloader/locate?class=&jar=%20", "application/json").status);
    }
}
