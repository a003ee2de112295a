/*
 * Keeps a rolling window of slow connection snapshots. Each run removes snapshots older than
 * interval × configured slow-connection size, then takes a new snapshot. The job does nothing
 * without an injected MBean and is not scheduled in eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.schedule.connector;

import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.connector.ConnectorMonitorMBean;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class SlowConnectionScheduleJob extends ScheduleJobSupport {

    @Inject
	private ConnectorMonitorMBean connectorMonitorMBean;

	@Override
	public void run() throws Exception {
	    if (connectorMonitorMBean != null) {
	        long now = System.currentTimeMillis();
			// With a 30-second interval and a size of 20, delta is 600000 ms, so the deadline lies
			// ten minutes before now.
			long delta = this.getTimeUnit().toMillis(this.getInterval()) * connectorMonitorMBean.getSlowConnectionSize();
            long deadline = now - delta;
            // Cleanup happens before the snapshot so that the fresh entry is added to an already
            // trimmed window.
            this.connectorMonitorMBean.cleanUpSlowConnection(deadline);
            this.connectorMonitorMBean.snapshotSlowConnection();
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
