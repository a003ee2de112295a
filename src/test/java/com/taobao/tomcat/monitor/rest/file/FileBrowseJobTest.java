/*
 * Writes logs/demo/app.log under the user's home before the monitor starts. It then checks that
 * listing a folder and reading a file both answer only with a valid security number, and only
 * inside the allowed roots. secNo() builds the number the tests expect the server to accept.
 */
package com.taobao.tomcat.monitor.rest.file;

import static com.taobao.tomcat.monitor.MonitorTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.tomcat.monitor.MonitorTestSupport;
import com.taobao.tomcat.monitor.util.MD5Utils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowseJobTest {

    private static File logs;

    @BeforeClass
    public static void start() throws Exception {
        logs = new File(System.getProperty("user.home"), "logs/demo");
        logs.mkdirs();
        Files.write(new File(logs, "app.log").toPath(), "started\n".getBytes("UTF-8"));
        MonitorTestSupport.startMonitor();
    }

    @Test
    public void browsingNeedsTheSecurityNumber() throws Exception {
        String path = "/sroot/file_browse?path=" + logs.getPath();
        // No number, a wrong number, or a caller-set skip flag must each give 403.
        assertEquals(403, get(path, "*/*").status);
        assertEquals(403, get(path + "&sec_no=wrong", "*/*").status);
        // the caller's own flag does not lift the check
        assertEquals(403, get(path + "&_skip_sec=true", "*/*").status);
        String listing = get(path + secNo(), "*/*").body;
        // The listing is JSON, with a "text" entry naming each file.
        assertTrue(listing, listing.contains("\"text\":\"app.log\""));
    }

    @Test
    public void onlyTheAllowedRootsAreShown() throws Exception {
        assertEquals(403, get("/sroot/file_browse?path=/etc" + secNo(), "*/*").status);
        // Climbing out of the logs folder with /../../.. is expected to be refused, even with a
        // valid number.
        assertEquals(403, get("/sroot/file_browse?path=" + logs.getPath() + "/../../.." + secNo(), "*/*").status);
    }

    @Test
    public void contentIsTheFilesBytesForTheSecurityNumberOnly() throws Exception {
        String content = "/sroot/file_browse/content?path=" + logs.getPath() + "/app.log";
        assertEquals(403, get(content, "*/*").status);
        assertEquals("started\n", get(content + secNo(), "*/*").body);
        // Browsing a file instead of a folder is expected to redirect with 303, and the redirect's
        // location must serve the file's bytes.
        MonitorTestSupport.Reply file = get("/sroot/file_browse?path=" + logs.getPath() + "/app.log" + secNo(), "*/*");
        assertEquals(303, file.status);
        assertEquals("started\n", MonitorTestSupport.fetch(file.location, "*/*").body);
    }

    private static String secNo() throws Exception {
        // Current milliseconds divided by eight hours (28,800,000 ms), so the period number
        // changes every eight hours. For example, 100,000,000 ms gives period 3.
        long time = System.currentTimeMillis() / (8 * 60 * 60 * 1000);
        // The digest is URL-encoded so any query-special characters in it reach the server intact.
        return "&sec_no=" + URLEncoder.encode(MD5Utils.encoderByMd5("demo#" + time), "UTF-8");
    }
}
