/*
 * On each run, logs heap usage, then non-heap usage, then the usage of each memory pool, all under
 * the key "memory". Every record is [init, used, committed, max] in bytes; per
 * java.lang.management, init and max may be -1 when undefined. Heap and non-heap records are keyed
 * by the MemoryType name. Pool records are keyed by type name and then pool name, so each pool
 * sits under HEAP or NON_HEAP.
 */
package com.taobao.tomcat.monitor.schedule.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.jvnet.hk2.annotations.Service;

/**
 * 收集Tomcat运行状况下内存信息以及使用情况
 */
@Deprecated
@Service
public class MemoryInfoScheduleJob extends ScheduleJobSupport {

    private static final String LOGGER = "tomcat";

    private static final String MAIN_KEY = "memory";

    private static final StatLogger statLogger = EagleEye.statLogger(LOGGER);

    private static final MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();

    @Override
    public boolean permitAdd() {
        return true;
    }

    @Override
    public void run() throws Exception {
        logMemoryUsage(MemoryType.HEAP.name(), memoryMxBean.getHeapMemoryUsage());
        logMemoryUsage(MemoryType.NON_HEAP.name(), memoryMxBean.getNonHeapMemoryUsage());
        logMemoryPoolUsage();
    }

    private void logMemoryUsage(String type, MemoryUsage usage) {
        statLogger.stat(MAIN_KEY, type).arraySet(
            new long[] { usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax() });
    }

    private void logMemoryPoolUsage() {
        List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean memoryPool : memoryPools) {
            MemoryUsage usage = memoryPool.getUsage();
            // getUsage returns null for a pool that is no longer valid, and such pools are skipped
            // for this run.
            if (usage == null) {
                continue;
            }
            statLogger.stat(MAIN_KEY, memoryPool.getType().name(), memoryPool.getName()).arraySet(
                new long[] { usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax() });
        }
    }

}
