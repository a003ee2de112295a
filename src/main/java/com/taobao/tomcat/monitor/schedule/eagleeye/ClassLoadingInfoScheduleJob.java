/*
 * On each scheduled run, writes the JVM's class-loading counts to the "tomcat" stat logger under
 * the key "classloading" as one array. The array holds the total classes loaded since start, the
 * classes loaded now, and the classes unloaded. The MXBean and the logger are static, so every
 * instance shares them, and permitAdd always answers true.
 */
package com.taobao.tomcat.monitor.schedule.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

import org.jvnet.hk2.annotations.Service;

/**
 * 收集Tomcat运行状况下的ClassLoading相关信息
 */
@Deprecated
@Service
public class ClassLoadingInfoScheduleJob extends ScheduleJobSupport {

    private static final String LOGGER = "tomcat";

    private static final String MAIN_KEY = "classloading";

    private static final StatLogger statLogger = EagleEye.statLogger(LOGGER);

    private static final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();

    @Override
    public void run() throws Exception {
        statLogger.stat(MAIN_KEY).arraySet(
            new long[] { classLoadingMXBean.getTotalLoadedClassCount(), classLoadingMXBean.getLoadedClassCount(),
                classLoadingMXBean.getUnloadedClassCount() });
    }

    @Override
    public boolean permitAdd() {
        return true;
    }

}
