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
    public void browsingNeedsTheSecurityNumberOrTheSkipFlag() throws Exception {
        String path = "/sroot/file_browse?path=" + logs.getPath();
        assertEquals(403, get(path, "*/*").status);
        assertEquals(403, get(path + "&sec_no=wrong", "*/*").status);
        long time = System.currentTimeMillis() / (8 * 60 * 60 * 1000);
        String secNo = URLEncoder.encode(MD5Utils.encoderByMd5("demo#" + time), "UTF-8");
        String listing = get(path + "&sec_no=" + secNo, "*/*").body;
        assertTrue(listing, listing.contains("\"text\":\"app.log\""));
        assertEquals(listing, get(path + "&_skip_sec=true", "*/*").body);
    }

    @Test
    public void onlyTheAllowedRootsAreShown() throws Exception {
        assertEquals(403, get("/sroot/file_browse?_skip_sec=true&path=/etc", "*/*").status);
        assertEquals(403, get("/sroot/file_browse?_skip_sec=true&path=" + logs.getPath() + "/../../..", "*/*").status);
    }

    @Test
    public void contentIsTheFilesBytes() throws Exception {
        assertEquals("started\n", get("/sroot/file_browse/content?path=" + logs.getPath() + "/app.log", "*/*").body);
        MonitorTestSupport.Reply file = get("/sroot/file_browse?_skip_sec=true&path=" + logs.getPath() + "/app.log", "*/*");
        assertEquals(303, file.status);
        assertTrue(file.location.contains("/sroot/file_browse/content"));
    }
}
