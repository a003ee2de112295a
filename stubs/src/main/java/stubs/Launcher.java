/*
 * Stand-in for the host, which cannot be had: does the host's part and nothing else. It starts the
 * Tomcat stand-in (port -Dtomcat.standin.port, default 8080; its web application laid out in
 * -Dtomcat.standin.docbase, default <tmp>/tomcat-standin/webapp) and the container stand-in (its
 * sar in -Dpandora_path, default <tmp>/pandora-standin/sar, extracted under
 * -Dcom.taobao.pandora.tmp_path, default <tmp>/pandora-standin/tmp), deploys the monitor's module
 * with its pandolets, starts the monitor through its start class, found by name as the container
 * finds a plug-in's, and stops it on shutdown. The monitor's REST server is bound to 127.0.0.1
 * unless -Dtomcat.monitor.http.binding.host says otherwise.
 */
package stubs;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.service.PandoraStandIn;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import stubs.tomcat.TomcatStandIn;

public class Launcher {

    private static final String START_CLASS = "com.taobao.tomcat.monitor.MonitorBootstrap";

    private static final String MODULE = "tomcat-monitor";

    private static final String[] PANDOLETS = {"com.taobao.tomcat.monitor.rest.pandolet.MonitorPandolet",
            "com.taobao.tomcat.monitor.rest.pandolet.TomcatMetricsPandolet"};

    private static TomcatStandIn tomcat;

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread("monitor-stop") {
            @Override
            public void run() {
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        new CountDownLatch(1).await();
    }

    public static void start() throws Exception {
        if (System.getProperty("tomcat.monitor.http.binding.host") == null) {
            System.setProperty("tomcat.monitor.http.binding.host", "127.0.0.1");
        }
        File docBase = new File(System.getProperty("tomcat.standin.docbase",
                System.getProperty("java.io.tmpdir") + "/tomcat-standin/webapp"));
        if (System.getProperty("catalina.base") == null) {
            System.setProperty("catalina.base", docBase.getParent());
            System.setProperty("catalina.home", docBase.getParent());
        }
        tomcat = TomcatStandIn.start(Integer.getInteger("tomcat.standin.port", 8080), docBase);
        String pandora = System.getProperty("java.io.tmpdir") + "/pandora-standin";
        if (System.getProperty("pandora_path") == null) {
            System.setProperty("pandora_path", pandora + "/sar");
        }
        if (System.getProperty("com.taobao.pandora.tmp_path") == null) {
            System.setProperty("com.taobao.pandora.tmp_path", pandora + "/tmp");
        }
        PandoraStandIn container = PandoraStandIn.start(new File(System.getProperty("pandora_path")),
                new File(System.getProperty("com.taobao.pandora.tmp_path")));
        container.deploy(MODULE, PANDOLETS);
        Class.forName(START_CLASS).getMethod("start", Context.class).invoke(null, container.getContext());
    }

    public static void stop() throws Exception {
        Class.forName(START_CLASS).getMethod("stop").invoke(null);
        tomcat.stop();
    }
}
