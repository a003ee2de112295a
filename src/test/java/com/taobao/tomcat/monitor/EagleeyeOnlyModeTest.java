/*
 * Checks that starting with the mode property set to EAGLEEYE_ONLY leaves only the schedule job
 * manager with its six sampling jobs and no listening REST server.
 */
package com.taobao.tomcat.monitor;

import static com.taobao.tomcat.monitor.MonitorTestSupport.locator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.taobao.tomcat.monitor.framework.Manager;
import com.taobao.tomcat.monitor.framework.MonitorService;
import com.taobao.tomcat.monitor.framework.ScheduleJob;
import com.taobao.tomcat.monitor.framework.ScheduleJobManager;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class EagleeyeOnlyModeTest {

    @Test
    public void onlyTheEagleeyeJobsRunAndNoRestServerStarts() throws Exception {
        // This has to be set before startMonitor, which is when the mode takes effect. The
        // property is never cleared, so it stays set for later tests in the same JVM.
        System.setProperty(MonitorMode.MODE_PROPERTY_NAME, MonitorMode.EAGLEEYE_ONLY);
        MonitorTestSupport.startMonitor();

        // The TreeSet sorts names by their toString text, so the comparison does not depend on the
        // order in which the service lists managers or jobs.
        Set<String> managers = new TreeSet<String>();
        for (Manager manager : locator().getService(MonitorService.class).listManagers()) {
            managers.add(manager.toString());
        }
        assertEquals("[ScheduleJobManager]", managers.toString());
        Set<String> jobs = new TreeSet<String>();
        for (ScheduleJob job : locator().getService(ScheduleJobManager.class).listScheduleJobs()) {
            jobs.add(job.toString());
        }
        assertEquals("[ClassLoadingInfoScheduleJob, FailedRequestInfoScheduleJob, GCInfoScheduleJob, "
                + "MemoryInfoScheduleJob, OSInfoScheduleJob, ThreadInfoScheduleJob]", jobs.toString());
        try {
            // Only an IOException such as a refused connection passes. A reply of any status, even
            // an error, reaches fail.
            MonitorTestSupport.get("/", "*/*");
            fail("the REST server answered");
        } catch (IOException refused) {
            // nothing listens
        }
    }
}
