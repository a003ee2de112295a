/*
 * Periodically writes the global statistics of each connector to the log as a fixed-width table.
 * Each run asks the injected ConnectorMonitorMBean for stats covering the job interval in minutes.
 * For each connector row it writes the connector name followed by its valueList table, rendered by
 * HelpFormatter through a callback that picks the columns, their widths and how time values print.
 * Nothing is logged when info logging is off or no MBean was injected. permitAdd keeps the job out
 * of the schedule in eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.schedule.connector;

import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.connector.ConnectorMonitorMBean;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Service;

@Service
public class ConnectorGlobalStatsRollLogScheduleJob extends ScheduleJobSupport {

    /**
     * Column order of the rendered table; every key here also needs a width in column().
     */
    private static final String[] KEYS = new String[] {"time", "request_count",
            "rc_s", "bytes_send", "bs_s", "bytes_receive", "br_s", "error_count",
            "avg_time", "max_time", "max_start_time"};
	
	@Inject
    private ConnectorMonitorMBean connectorMonitorMBean;
	
	@Override
	public void run() throws Exception {
		if(LoggerProvider.LOGGER.isInfoEnabled() && connectorMonitorMBean != null) {
		    // A new formatter is made on each run and used only by this run's callback.
		    final DateFormat format = new SimpleDateFormat("HH:mm:ss");
		    // The interval is truncated to whole minutes before the int cast: an interval of 90
		    // seconds gives 1, and one of 30 seconds gives 0.
		    TabularData resultList = connectorMonitorMBean.getConnectorGlobalStats((int)this
                    .getTimeUnit().toMinutes(this.getInterval()));
		    StringBuilder sb = new StringBuilder();
		    for (Object value : resultList.values()) {
		        // The builder is reused across connectors, so it is reset so that each log entry
		        // holds exactly one connector.
		        sb.setLength(0);
		        CompositeData compositeData = (CompositeData) value;
		        sb.append(compositeData.get("connectorName")).append("\n");
		        TabularData list = (TabularData) compositeData.get("valueList");
		        sb.append(HelpFormatter.format(list,
		                20, new HelpFormatter.CompositeDataViewCallback() {

		                    @Override
		                    public Object process(String key, Object value) {
		                        // Times are epoch milliseconds, shown as HH:mm:ss in the default
		                        // time zone.
		                        if ("time".equals(key)) {
		                            return format.format(new Date((Long) value));
		                        }
                                if ("max_start_time".equals(key)) {
                                    // A zero start time means no maximum was recorded, so a dash
                                    // is shown instead of formatting the epoch.
                                    if ((Long) value == 0L) {
                                        return "-";
                                    } else {
                                        return format.format(new Date((Long) value));
                                    }
                                }
		                        // All other values pass through unchanged and are printed as
		                        // HelpFormatter renders them.
		                        return value;
		                    }

                            @Override
                            public String[] keys() {
                                return KEYS;
                            }

                            @Override
                            public int column(String key) {
                                if ("time".equals(key)) {
                                    return 10;
                                }
                                if ("request_count".equals(key)) {
                                    return 15;
                                }
                                if ("rc_s".equals(key)) {
                                    return 10;
                                }
                                if ("bytes_send".equals(key)) {
                                    return 15;
                                }
                                if ("bs_s".equals(key)) {
                                    return 15;
                                }
                                if ("bytes_receive".equals(key)) {
                                    return 15;
                                }
                                if ("br_s".equals(key)) {
                                    return 10;
                                }
                                if ("error_count".equals(key)) {
                                    return 11;
                                }
                                if ("avg_time".equals(key)) {
                                    return 9;
                                }
                                if ("max_time".equals(key)) {
                                    return 9;
                                }
                                if ("max_start_time".equals(key)) {
                                    return 14;
                                }
                                return -1;
                            }
		        }));
		        sb.append("\n");
                LoggerProvider.LOGGER.info(this.getClass().getSimpleName(), "\n" + sb.toString());
            }
		}
	}

	
	@Override
    public boolean permitAdd() {
        // Returns false in eagleeye-only mode and logs why, so the job is not added to the
        // schedule.
        if (MonitorMode.isEagleeyeOnly()) {
            LoggerProvider.LOGGER.info(this.toString(), "tomcat's version less "
                    + "than 7.0.56, Schedule job: " + this + " won't be added.");
            return false;
        }
        return true;
    }

}
