/*
 * On each run, logs every garbage collector the JVM reports under "gc" plus the collector's name,
 * as [collection count, collection time in ms]. Both values are totals since JVM start, not
 * per-interval figures, and per java.lang.management either may be -1 when the collector does not
 * define it.
 */
package com.taobao.tomcat.monitor.schedule.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.jvnet.hk2.annotations.Service;

/**
 * 收集Tomcat运行过程中的GC信息
 */
@Deprecated
@Service
public class GCInfoScheduleJob extends ScheduleJobSupport {

    private static final String LOGGER = "tomcat";

    private static final String MAIN_KEY = "gc";

    private static final StatLogger statLogger = EagleEye.statLogger(LOGGER);

    @Override
    public boolean permitAdd() {
        return true;
    }

    @Override
    public void run() throws Exception {
        List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gc : gcMXBeans) {
            statLogger.stat(MAIN_KEY, gc.getName())
                .arraySet(new long[] { gc.getCollectionCount(), gc.getCollectionTime() });
        }
    }

}
