/*
 * Tests the schedule jobs directly. Class setup starts the monitor, then fills JOBS from the
 * ScheduleJobManager, keyed by each job's simple class name, and each test calls run() on a job
 * once instead of waiting for its timer. Results are read back from the text the monitor logged,
 * from the in-memory stats of the stat logger named tomcat, and from the stat log file under the
 * user's home. Some tests run jobs in a set order, such as the CPU snapshot job before its
 * roll-log job.
 */
package com.taobao.tomcat.monitor.schedule;

import static com.taobao.tomcat.monitor.MonitorTestSupport.locator;
import static com.taobao.tomcat.monitor.MonitorTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.eagleeye.EagleEye;
import com.taobao.tomcat.monitor.MonitorTestSupport;
import com.taobao.tomcat.monitor.framework.ScheduleJob;
import com.taobao.tomcat.monitor.framework.ScheduleJobManager;
import com.taobao.tomcat.monitor.schedule.eagleeye.GCInfoScheduleJob;
import com.taobao.tomcat.monitor.schedule.thread.ThreadCpuTimeRollLogScheduleJob;
import com.taobao.tomcat.monitor.schedule.thread.ThreadCpuTimeScheduleJob;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tomcat.BeanMBean;

/**
 * The jobs as the schedule manager holds them, each run once as its timer would.
 */
public class ScheduleJobsTest {

    /**
     * Filled once in start and read by every test. Keys are simple class names, so a job is found
     * by name without importing its class.
     */
    private static final Map<String, ScheduleJob> JOBS = new HashMap<String, ScheduleJob>();

    @BeforeClass
    public static void start() throws Exception {
        // Set before startMonitor, so the GC job starts with an interval of 5 rather than the one
        // in the properties. The interval test checks this.
        System.setProperty(GCInfoScheduleJob.class.getName() + ".interval", "5");
        MonitorTestSupport.startMonitor();
        for (ScheduleJob job : locator().getService(ScheduleJobManager.class).listScheduleJobs()) {
            JOBS.put(job.getClass().getSimpleName(), job);
        }
    }

    @Test
    public void intervalsComeFromThePropertiesOrASystemProperty() {
        // Twelve jobs are registered. The two thread CPU jobs keep their property intervals of 10
        // and 60, while the GC job takes 5 from the system property.
        assertEquals(12, JOBS.size());
        assertEquals(10, JOBS.get(ThreadCpuTimeScheduleJob.class.getSimpleName()).getInterval());
        assertEquals(60, JOBS.get(ThreadCpuTimeRollLogScheduleJob.class.getSimpleName()).getInterval());
        assertEquals(5, JOBS.get(GCInfoScheduleJob.class.getSimpleName()).getInterval());
    }

    @Test
    public void threadCpuRollLogTablesTheSnapshottedThreads() throws Exception {
        // A daemon that sleeps a minute, so it is alive and named while both jobs run, and it does
        // not hold up the JVM afterwards.
        Thread sleeper = new Thread("rolled-sleeper") {
            @Override
            public void run() {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // done
                }
            }
        };
        sleeper.setDaemon(true);
        sleeper.start();
        // The snapshot job runs first, since the roll-log job tables the snapshotted threads. The
        // log must name the sleeper and carry a cpu_percentage column.
        JOBS.get("ThreadCpuTimeScheduleJob").run();
        JOBS.get("ThreadCpuTimeRollLogScheduleJob").run();
        String log = logged();
        assertTrue(log, log.contains("rolled-sleeper") && log.contains("cpu_percentage"));
    }

    @Test
    public void eagleeyeJobsWriteStatLines() throws Exception {
        // Each of these six jobs writes its figures to the stat logger named tomcat. The stats map
        // is keyed by metric path, and each length checked below is the number of values a key
        // holds, for example 2 for a collector and 4 for heap memory.
        for (String job : new String[] {"GCInfoScheduleJob", "MemoryInfoScheduleJob", "OSInfoScheduleJob",
                "ThreadInfoScheduleJob", "ClassLoadingInfoScheduleJob", "FailedRequestInfoScheduleJob"}) {
            JOBS.get(job).run();
        }
        Map<String, long[]> stats = EagleEye.statLogger("tomcat").getStats();
        // Takes the first collector's name from the JVM, since collector names depend on which
        // garbage collector is in use.
        String gc = ManagementFactory.getGarbageCollectorMXBeans().get(0).getName();
        assertEquals(2, stats.get("gc|" + gc).length);
        assertEquals(4, stats.get("memory|HEAP").length);
        long[] classes = stats.get("classloading");
        // The first classloading figure must be at least the second, and the second must be over
        // 1000, which a JVM running this suite exceeds.
        assertTrue(classes[0] >= classes[1] && classes[1] > 1000);
        // Thread.activeCount is an estimate and counts only the current thread group, so the check
        // allows the job's count to be as low as half of it.
        assertTrue(stats.get("thread|count")[0] >= Thread.activeCount() / 2);
        // The same stats also reach a log file under user.home, where each line separates its
        // fields with | as the map keys do.
        String lines = new String(Files.readAllBytes(
                new File(System.getProperty("user.home"), "logs/eagleeye/tomcat-stat.log").toPath()), "UTF-8");
        assertTrue(lines.contains("|memory|HEAP|") && lines.contains("|thread|state|"));
    }

    @Test
    public void threadStatsSurviveThreadsThatEndWhileRead() throws Exception {
        // ThreadInfoScheduleJob runs inside whileThreadsComeAndGo, and the test passes as long as
        // nothing thrown escapes that call.
        MonitorTestSupport.whileThreadsComeAndGo(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                JOBS.get("ThreadInfoScheduleJob").run();
                return null;
            }
        });
    }

    @Test
    public void requestStatsGoOnWhereAProcessorHasNoMaxStartTime() throws Exception {
        // Registers two LegacyProcessor MBeans under the Legacy domain: one global, and one for
        // HttpRequest1 of worker legacy-8081. Neither has a maxStartTime attribute, yet the job
        // must still produce stats for them.
        ObjectName global = BeanMBean.register(new LegacyProcessor(),
                "Legacy:type=GlobalRequestProcessor,name=\"legacy-8081\"");
        ObjectName processor = BeanMBean.register(new LegacyProcessor(),
                "Legacy:type=RequestProcessor,worker=\"legacy-8081\",name=HttpRequest1");
        try {
            JOBS.get("FailedRequestInfoScheduleJob").run();
        } finally {
            // The finally unregisters both beans whatever the job does, so the tests that follow
            // do not see them.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(global);
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(processor);
        }
        Map<String, long[]> stats = EagleEye.statLogger("tomcat").getStats();
        // The stat key joins the worker name, without its quotes, and the processor name. Its
        // first value is 3, from getRequestCount.
        assertEquals(3, stats.get("REQUEST_STAT|TOTAL_REQUEST_COUNT|legacy-8081|HttpRequest1")[0]);
    }

    /** a request processor of a container that keeps no maxStartTime */
    public static class LegacyProcessor {

        /**
         * Every getter returns a fixed value, so the stats the job writes for this bean are known
         * in advance.
         */
        public long getBytesSent() {
            return 5;
        }

        public long getBytesReceived() {
            return 5;
        }

        public long getProcessingTime() {
            return 5;
        }

        public long getMaxTime() {
            return 5;
        }

        public int getRequestCount() {
            return 3;
        }

        public int getErrorCount() {
            return 0;
        }

        public int[] getRequestFailureCount() {
            return new int[7];
        }
    }

    @Test
    public void connectorJobsRunWithoutAServer() throws Exception {
        // The four connector jobs must run without throwing. The slow-connection roll log then
        // writes its job name in brackets, a space, a line break and EMPTY.
        for (String job : new String[] {"ConnectorGlobalStatsScheduleJob", "ConnectorGlobalStatsRollLogScheduleJob",
                "SlowConnectionScheduleJob", "SlowConnectionRollLogScheduleJob"}) {
            JOBS.get(job).run();
        }
        assertTrue(logged().contains("[SlowConnectionRollLogScheduleJob] \nEMPTY"));
    }
}
