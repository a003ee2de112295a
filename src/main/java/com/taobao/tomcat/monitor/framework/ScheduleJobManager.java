package com.taobao.tomcat.monitor.framework;

import java.util.List;

import org.jvnet.hk2.annotations.Contract;

/**
 * Runs the schedule jobs, each at its own interval.
 */
@Contract
public interface ScheduleJobManager extends Manager {

    /**
     * Returns whether the job was added to those that are run.
     */
    boolean addScheduleJob(ScheduleJob scheduleJob);

    List<ScheduleJob> listScheduleJobs();
}
