/*
 * Keeps a rolling window of thread snapshots used for CPU time. Each run removes snapshots older
 * than interval × configured snapshot size, then snapshots all threads again. The job does nothing
 * without an injected MBean and is not scheduled in eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.schedule.thread;

import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.thread.ThreadMonitorMBean;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class ThreadCpuTimeScheduleJob extends ScheduleJobSupport {

    @Inject
	private ThreadMonitorMBean threadMonitorMBean;

	@Override
	public void run() throws Exception {
	    if (threadMonitorMBean != null) {
	        long now = System.currentTimeMillis();
			// With a 10-second interval and a size of 6, delta is 60000 ms, so snapshots older
			// than one minute are removed.
			long delta = this.getTimeUnit().toMillis(this.getInterval()) * threadMonitorMBean.getThreadInfoSnapshotSize();
            long deadline = now - delta;
            // Old entries are removed first, so the snapshot taken next is never part of the
            // cleanup.
            this.threadMonitorMBean.cleanUpThreadInfo(deadline);
            this.threadMonitorMBean.snapshotThreads();
		}
	}

	@Override
	public boolean permitAdd() {
		if (MonitorMode.isEagleeyeOnly()) {
			LoggerProvider.LOGGER.info(this.toString(), "tomcat's version less "
					+ "than 7.0.56, Schedule job: " + this + " won't be added.");
			return false;
		}
		return true;
	}

}
