/*
 * Keeps a rolling window of connector global stats snapshots. Each run removes snapshots older
 * than interval × configured snapshot count, then takes a new one. The job does nothing without an
 * injected MBean and is not scheduled in eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.schedule.connector;

import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.connector.ConnectorMonitorMBean;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class ConnectorGlobalStatsScheduleJob extends ScheduleJobSupport {

    @Inject
	private ConnectorMonitorMBean connectorMonitorMBean;

	@Override
	public void run() throws Exception {
	    if (connectorMonitorMBean != null) {
	        long now = System.currentTimeMillis();
			// With a 60-second interval and a size of 10, delta is 600000 ms, so snapshots older
			// than ten minutes are dropped.
			long delta = this.getTimeUnit().toMillis(this.getInterval()) * connectorMonitorMBean.getConnectorGlobalStatsSize();
            long deadline = now - delta;
            // Cleanup runs before the new snapshot is taken, so it only ever trims older entries.
            this.connectorMonitorMBean.cleanUpConnectorGlobalStats(deadline);
            this.connectorMonitorMBean.snapshotConnectorGlobalStats();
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
