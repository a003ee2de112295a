/*
 * Collects injected scheduled jobs that pass a filter and runs them on one scheduler thread. The
 * injecting constructor feeds each provided job through addScheduleJob and logs the result. start
 * then schedules every kept job with a first run shortly before the next whole minute, and stop
 * shuts the executor down. Each job is wrapped so that a thrown error is logged and does not end
 * its repeats.
 */
package com.taobao.tomcat.monitor.framework.support;

import com.taobao.tomcat.monitor.framework.ScheduleJob;
import com.taobao.tomcat.monitor.framework.ScheduleJobManager;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.TaskThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.glassfish.hk2.api.IterableProvider;
import org.jvnet.hk2.annotations.Service;

@Service
public class ScheduleJobManagerSupport implements ScheduleJobManager {

    private ScheduledExecutorService scheduledExecutorService;

    private List<ScheduleJob> jobs = new ArrayList<ScheduleJob>();

    public ScheduleJobManagerSupport() {
    }

    @Inject
    public ScheduleJobManagerSupport(IterableProvider<ScheduleJob> scheduleJobs) {
        for (ScheduleJob scheduleJob : scheduleJobs) {
            boolean success = addScheduleJob(scheduleJob);
            LoggerProvider.LOGGER.info(getLoggerContext(), scheduleJob + (success ? " added" : " failed to add"));
        }
    }

    @Override
    public boolean permitAdd() {
        return true;
    }

    @Override
    public void start() {
        // With no jobs, no executor is created, so stop later finds null and does nothing.
        if (jobs.isEmpty()) {
            return;
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
                TaskThreadFactory.createFactory("scheduleJob-worker-", true, 5));
        // One delay is computed for all jobs, so their first runs coincide.
        long delay = delay();
        LoggerProvider.LOGGER.debug(getLoggerContext(),
                "will schedule job after " + delay / 1000 + " seconds");
        for (ScheduleJob job : jobs) {
            ScheduleJobFacade sjf = new ScheduleJobFacade(job);
            // The delay is converted into the job's own unit, which truncates: 49,700 ms in
            // SECONDS becomes 49.
            scheduledExecutorService.scheduleWithFixedDelay(sjf, job.getTimeUnit().
                            convert(delay, TimeUnit.MILLISECONDS), job.getInterval(),
                    job.getTimeUnit());
        }
    }

    @Override
    public void stop() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
    }

    @Override
    public boolean addScheduleJob(ScheduleJob scheduleJob) {
        // A non-positive interval is rejected here because scheduleWithFixedDelay throws on a
        // period of zero or less.
        if (scheduleJob == null || !scheduleJob.permitAdd() || scheduleJob.getInterval() <= 0) {
            return false;
        }
        jobs.add(scheduleJob);
        return true;
    }

    @Override
    public List<ScheduleJob> listScheduleJobs() {
        if (jobs == null) {
            return Collections.emptyList();
        }
        return jobs;
    }

    @Override
    public String toString() {
        return "ScheduleJobManager";
    }

    private String getLoggerContext() {
        return toString();
    }

    private long delay() {
        long currentTimeMillis = System.currentTimeMillis();
        //clock on the wall
        long clockOnTheWall = (currentTimeMillis / 1000 / 60 + 1)
                * 1000 * 60 - 5000;
        return clockOnTheWall - currentTimeMillis;
    }

    private static class ScheduleJobFacade implements Runnable {

        private ScheduleJob target;

        public ScheduleJobFacade(ScheduleJob target) {
            this.target = target;
        }

        @Override
        public void run() {
            // Catching Throwable matters because a task that throws out of scheduleWithFixedDelay
            // is never run again.
            try {
                target.run();
            } catch (Throwable ex) {
                LoggerProvider.LOGGER.error("ScheduleJob", target + " execute got exception.", ex);
            }
        }
    }
}
