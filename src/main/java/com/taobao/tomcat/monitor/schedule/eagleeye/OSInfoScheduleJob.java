/*
 * On each run, logs operating-system figures under "os", with a second key fixed once from the OS
 * name, architecture and version. When the bean is the com.sun.management extension, the record
 * holds processor count, load average ×1000, total physical memory, total swap, free physical
 * memory, free swap, committed virtual memory and process CPU time in nanoseconds. Otherwise the
 * record holds only the first two values, so readers must check the array length.
 */
package com.taobao.tomcat.monitor.schedule.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.jvnet.hk2.annotations.Service;

/**
 * 收集Tomcat运行状况下操作系统资源使用信息
 */
@Deprecated
@Service
public class OSInfoScheduleJob extends ScheduleJobSupport {
    private static final String LOGGER = "tomcat";

    private static final String MAIN_KEY = "os";

    private static final StatLogger statLogger = EagleEye.statLogger(LOGGER);

    private static final OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * Built once at class load and joined with "-", so the key never changes while the JVM runs.
     */
    private static final String MINOR_KEY = osMXBean.getName() + "-" + osMXBean.getArch() + "-"
                                            + osMXBean.getVersion();

    @Override
    public boolean permitAdd() {
        return true;
    }

    @Override
    public void run() throws Exception {
        if (osMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOsMXBean = (com.sun.management.OperatingSystemMXBean) osMXBean;
            // The load average is scaled by 1000 and truncated to a long, e.g. 1.234 gives 1234;
            // when the average is unavailable it is negative, and -1.0 becomes -1000.
            statLogger.stat(MAIN_KEY, MINOR_KEY)
                .arraySet(
                    new long[] { sunOsMXBean.getAvailableProcessors(),
                            (long) (osMXBean.getSystemLoadAverage() * 1000),
                            sunOsMXBean.getTotalPhysicalMemorySize(), sunOsMXBean.getTotalSwapSpaceSize(),
                            sunOsMXBean.getFreePhysicalMemorySize(), sunOsMXBean.getFreeSwapSpaceSize(),
                            sunOsMXBean.getCommittedVirtualMemorySize(), sunOsMXBean.getProcessCpuTime() });
        } else {
            statLogger.stat(MAIN_KEY, MINOR_KEY)
                .arraySet(
                    new long[] { osMXBean.getAvailableProcessors(),
                            (long) (osMXBean.getSystemLoadAverage() * 1000) });
        }
    }

}
