package com.taobao.tomcat.monitor.framework;

import java.util.concurrent.TimeUnit;

import org.jvnet.hk2.annotations.Contract;

/**
 * A job run again and again, getInterval() units of getTimeUnit() apart.
 */
@Contract
public interface ScheduleJob {

    void run() throws Exception;

    boolean permitAdd();

    TimeUnit getTimeUnit();

    /**
     * Counted in getTimeUnit(). For example, 30 with SECONDS means a run every 30 seconds.
     */
    long getInterval();
}
