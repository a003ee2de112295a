/*
 * Points the config client at a fresh directory under the user's home and writes a metrics report
 * config there before the monitor starts. The applied settings are then read back through two
 * pandolet endpoints. The second test rewrites the config, adds two eagleeye config files, and
 * polls until the change shows, with one five-second deadline shared by both waits.
 */
package com.taobao.tomcat.monitor.metrics;

import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.eagleeye.EagleEyeConfig;
import com.taobao.tomcat.monitor.MonitorTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The metrics report config read from the config client at start and again on each change, and
 * the eagleeye configs handed on.
 */
public class MetricsConfigTest {

    /**
     * The directory is unique per run through nanoTime, and write() shares it for every file it
     * writes.
     */
    private static File configs;

    @BeforeClass
    public static void start() throws Exception {
        configs = new File(System.getProperty("user.home"), "diamond-" + System.nanoTime());
        // The property must be set before startMonitor, or the config client would not read from
        // this directory.
        System.setProperty("diamond.config.dir", configs.getPath());
        // Written before start so it serves as the start config. The CRITICAL period of 30 is
        // expected to set both reporter intervals, and the two false flags to turn off the bin
        // reporter and the metrics switch.
        write("ali-metrics/demo-metrics-report-config",
                "{\"enableMetricManager\":false,\"enableBinReporter\":false,\"periods\":{\"CRITICAL\":30}}");
        MonitorTestSupport.startMonitor();
    }

    @Test
    public void configAtStartIsApplied() throws Exception {
        JsonNode settings = settings();
        assertEquals(30, settings.get("fileReporterInterval").asInt());
        assertEquals(30, settings.get("binReporterInterval").asInt());
        assertFalse(settings.get("binReporter").asBoolean());
        // The start config sets no collect level, so COMPACT is expected.
        assertEquals("COMPACT", settings.get("collectLevel").asText());
        assertFalse(enabled());
    }

    @Test
    public void changedConfigIsAppliedAndEagleeyeConfigsHandedOn() throws Exception {
        write("ali-metrics/demo-metrics-report-config", "{\"collectLevel\":\"CRITICAL\",\"advancedMetricsReport\":true}");
        write("eagleeye-config/demo.eagleeye.config", "sampling=10");
        write("eagleeye-config/eagleeye.config.global", "enabled=true");
        // Both loops share this one deadline. If either wait times out, the asserts still run and
        // fail with a value mismatch.
        long deadline = System.currentTimeMillis() + 5000;
        while (!"CRITICAL".equals(settings().get("collectLevel").asText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(settings().get("advancedMetricsReport").asBoolean());
        assertTrue(enabled());
        while (EagleEyeConfig.getGlobalConfig() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("sampling=10", EagleEyeConfig.getAppConfig());
        assertEquals("enabled=true", EagleEyeConfig.getGlobalConfig());
    }

    private static JsonNode settings() throws Exception {
        // Unwraps the pandolet's responseEntities.response node.
        return json("/pandolet/eagleeye-core/MetricsControl/getSettings").get("responseEntities").get("response");
    }

    private static boolean enabled() throws Exception {
        return json("/pandolet/tomcat-monitor/MonitorPandolet/isMetricsEnabled").get("responseEntities")
                .get("response").asBoolean();
    }

    private static void write(String name, String text) throws Exception {
        File file = new File(configs, name);
        // mkdirs creates the subfolder on the first write, and Files.write replaces any earlier
        // content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
