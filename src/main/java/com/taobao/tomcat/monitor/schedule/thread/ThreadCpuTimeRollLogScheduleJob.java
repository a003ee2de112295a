/*
 * Writes per-thread CPU usage to the log on each run. It asks ThreadMonitorMBean for CPU time info
 * and renders thread id, state, name and CPU percentage as a table through HelpFormatter. Nothing
 * is logged when info logging is off or no MBean was injected, and permitAdd keeps the job out of
 * the schedule in eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.schedule.thread;

import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.thread.ThreadMonitorMBean;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.StringUtils;

import javax.inject.Inject;
import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Service;

@Service
public class ThreadCpuTimeRollLogScheduleJob extends ScheduleJobSupport {

    private final static String[] KEYS = {"thread_id", "state", "thread_name",  "cpu_percentage"};

    @Inject
	private ThreadMonitorMBean threadMonitorMBean;

	@Override
	public void run() throws Exception {
		if (LoggerProvider.LOGGER.isInfoEnabled() && threadMonitorMBean != null) {
			// The cast applies before the division, which is integer division: an interval of 60
			// gives 6, and an interval below 10 gives 0.
			TabularData resultList = threadMonitorMBean.getCpuTimeInfo(null, (int)this.getInterval() / 10);
	        String content = HelpFormatter.format(resultList, 50, new HelpFormatter.CompositeDataViewCallback() {
                @Override
                public Object process(String key, Object value) {
                    if ("cpu_percentage".equals(key)) {
                        // The percentage text is right-padded to 50 characters, matching the
                        // 50-wide column set for this key below.
                        return StringUtils.rightPad(value.toString(), 50);
                    }
                    return value;
                }
                @Override
                public int column(String key) {
                    if ("thread_id".equals(key)) {
                        // The thread_id column is exactly as wide as its header name, which is 9.
                        return "thread_id".length();
                    }
                    if ("thread_name".equals(key)) {
                        return 70;
                    }
                    if ("state".equals(key)) {
                        return 13;
                    }
                    if ("cpu_percentage".equals(key)) {
                        return 50;
                    }
                    // Any key not in KEYS gets -1.
                    return -1;
                }
                @Override
                public String[] keys() {
                    return ThreadCpuTimeRollLogScheduleJob.KEYS;
                }
            });
	        LoggerProvider.LOGGER.info(this.getClass().getSimpleName(), "\n" + content);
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
