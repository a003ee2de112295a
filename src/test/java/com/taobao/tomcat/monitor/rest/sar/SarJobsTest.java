/*
 * Exercises the sar listing, content, export and version jobs over HTTP through
 * MonitorTestSupport, after class setup points the monitor at a sar folder under the user's home.
 * Each test reads either JSON listings, each with a subFiles array of fileName, path and parent
 * fields, or raw replies with a status and a body. It compares them to the files on disk. The
 * tests share only the static sar directory, which is set once before any test runs.
 */
package com.taobao.tomcat.monitor.rest.sar;

import static com.taobao.tomcat.monitor.MonitorTestSupport.get;
import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.tomcat.monitor.MonitorTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sar and container version jobs, on the sar the container stand-in lays out.
 */
public class SarJobsTest {

    private static File sar;

    @BeforeClass
    public static void start() throws Exception {
        // Both properties are set ahead of startMonitor, and the sar field names the same folder
        // as the first of them, so the on-disk checks below read the files the jobs serve.
        String home = System.getProperty("user.home");
        System.setProperty("pandora_path", home + "/pandora/sar");
        System.setProperty("com.taobao.pandora.tmp_path", home + "/pandora/tmp");
        MonitorTestSupport.startMonitor();
        sar = new File(home, "pandora/sar");
    }

    @Test
    public void sarListsItsDirectoriesAndJars() throws Exception {
        JsonNode root = json("/sar");
        assertTrue(root.get("directory").asBoolean());
        // names() sorts the file names, so this comparison does not depend on the order the
        // listing returns them in.
        assertEquals("[lib, plugins, version.properties]", names(root));
        JsonNode plugins = json("/sar/plugins/");
        assertEquals("[eagleeye-core.jar.plugin]", names(plugins));
        // get(0) is in range because the line above proved that plugins holds exactly one entry.
        assertTrue(plugins.get("subFiles").get(0).get("parent").asBoolean());
        // A path may run on past a jar file into the jar, and the listing then gives the jar's
        // entries as if the jar were a folder.
        JsonNode jar = json("/sar/plugins/eagleeye-core.jar.plugin/lib/eagleeye-core.jar");
        assertTrue(names(jar).contains("com/taobao/eagleeye/StatLogger.class"));
        // Index 4 relies on the order the jar listing returns, unlike names(), which sorts. The
        // path of an entry inside a jar keeps the jar's own path as a prefix, relative to the sar
        // root.
        assertEquals("plugins/eagleeye-core.jar.plugin/lib/eagleeye-core.jar/eagleeye.properties",
                jar.get("subFiles").get(4).get("path").asText());
    }

    @Test
    public void contentOfFilesAndJarEntriesAndNothingOutside() throws Exception {
        // The /content suffix returns a file's bytes as the body, so the expected text is read
        // from disk and decoded as UTF-8 to match.
        assertEquals(new String(Files.readAllBytes(new File(sar, "version.properties").toPath()), "UTF-8"),
                get("/sar/version.properties/content", "*/*").body);
        // Asking for the file itself, without /content, answers 303, a redirect, rather than the
        // bytes.
        assertEquals(303, get("/sar/version.properties", "*/*").status);
        assertEquals("eagleeye.stat.logger=tomcat\n", get(
                "/sar/plugins/eagleeye-core.jar.plugin/lib/eagleeye-core.jar/eagleeye.properties/content", "*/*").body);
        // %2E%2E is an encoded "..". For both a file's content and a directory listing, the job
        // answers with a not-exist message that echoes the decoded relative path.
        assertEquals("file ../../etc/hostname not exist.", get("/sar/%2E%2E/%2E%2E/etc/hostname/content", "*/*").body);
        assertEquals("file ../etc not exist.", get("/sar/%2E%2E/etc", "*/*").body);
    }

    @Test
    public void exportListsEachModulesSharedClassesFiltered() throws Exception {
        // Only the named module's classes survive the filter, and className narrows them to those
        // matching Stat. So that module keeps two classes and every other module keeps none.
        JsonNode modules = json("/sar/export?module=eagleeye-core&className=Stat");
        for (JsonNode module : modules) {
            if ("eagleeye-core".equals(module.get("name").asText())) {
                assertEquals(2, module.get("exportClasses").size());
                // The two classes may come back in either order, so the index of the one whose
                // name ends in StatLogger is picked before its path is checked.
                JsonNode statLogger = module.get("exportClasses").get(module.get("exportClasses").get(0)
                        .get("name").asText().endsWith("StatLogger") ? 0 : 1);
                assertEquals("plugins/eagleeye-core.jar.plugin/lib/eagleeye-core.jar/com/taobao/eagleeye/StatLogger.class",
                        statLogger.get("path").asText());
            } else {
                assertEquals(0, module.get("exportClasses").size());
            }
        }
        // Exactly two modules are listed in all. With no parameters, the full export includes
        // classes that the className filter above hid.
        assertEquals(2, modules.size());
        assertTrue(json("/sar/export").toString().contains("com.taobao.eagleeye.EagleEyeConfig"));
    }

    @Test
    public void pandoraVersionReadsTheSarsVersionFile() throws Exception {
        // The version job reads the sar's version.properties. package_time is that file's
        // lastModified in milliseconds, and module index 1 must be tomcat-monitor in the STARTED
        // state.
        JsonNode version = json("/version/pandora");
        assertEquals("2.1.0-standin", version.get("pandora_version").asText());
        assertEquals("demo", version.get("project_name").asText());
        assertEquals(new File(sar, "version.properties").lastModified(), version.get("package_time").asLong());
        assertEquals("tomcat-monitor", version.get("modules").get(1).get("name").asText());
        assertEquals("STARTED", version.get("modules").get(1).get("moduleState").asText());
        String text = text("/version/pandora");
        // The text form is a table. Passing the text as the assertion message prints the whole
        // table when the check fails.
        assertTrue(text, text.contains("| Pandora Plugin versions") && text.contains("| eagleeye-core  | 1.0.0 "));
    }

    /**
     * Collects the fileName of each subFiles entry and sorts them, giving a string such as [lib,
     * plugins, version.properties] that compares the same whatever the listing order. It throws
     * NullPointerException if the node has no subFiles.
     */
    private static String names(JsonNode listing) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (JsonNode file : listing.get("subFiles")) {
            names.add(file.get("fileName").asText());
        }
        java.util.Collections.sort(names);
        return names.toString();
    }
}
