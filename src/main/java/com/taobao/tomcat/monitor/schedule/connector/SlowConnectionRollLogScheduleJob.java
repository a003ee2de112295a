/*
 * Writes a table of slow connections to the log on each run. It asks the ConnectorMonitorMBean for
 * connections beyond the lag threshold and sorts them by max_time, largest first. HelpFormatter
 * then renders their start time, url, max time and connector. The lag defaults to 1000 and can be
 * supplied from META-INF/schedulejob.properties through setLag. Nothing is logged when info
 * logging is off or no MBean was injected, and permitAdd keeps the job out of the schedule in
 * eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.schedule.connector;

import com.taobao.tomcat.monitor.framework.annotation.PropertyInject;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.connector.ConnectorMonitorMBean;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import javax.inject.Inject;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Service;

@Service
public class SlowConnectionRollLogScheduleJob extends ScheduleJobSupport {

    private static final String[] KEYS = new String[] { "start_time", "url", "max_time", "connector" };

    /**
     * Threshold handed to getSlowConnections; it stays 1000 unless setLag is called.
     */
    private long lag = 1000;

	@Inject
    private ConnectorMonitorMBean connectorMonitorMBean;

	@Override
    public void run() throws Exception {
        if (LoggerProvider.LOGGER.isInfoEnabled() && connectorMonitorMBean != null) {
            // A new formatter is made on each run and used only by this run's callback.
            final DateFormat format = new SimpleDateFormat("HH:mm:ss");
            TabularData resultList = connectorMonitorMBean.getSlowConnections(lag);
            String content = HelpFormatter.format(resultList,
                    20, new HelpFormatter.CompositeDataViewCallback() {

                        @Override
                        public Object process(String key, Object value) {
                            // start_time is epoch milliseconds, shown as HH:mm:ss in the default
                            // time zone; the other values print unchanged.
                            if ("start_time".equals(key)) {
                                return format.format(new Date((Long) value));
                            }
                            return value;
                        }

                        @Override
                        public String[] keys() {
                            return KEYS;
                        }

                        @Override
                        public int column(String key) {
                            if ("start_time".equals(key)) {
                                return 10;
                            }
                            if ("url".equals(key)) {
                                return 80;
                            }
                            if ("max_time".equals(key)) {
                                return 10;
                            }
                            if ("connector".equals(key)) {
                                return 15;
                            }
                            return -1;
                        }
                    }, new Comparator<Object>() {

                        @Override
                        public int compare(Object o1, Object o2) {
                            long max1 = (Long) ((CompositeData) o1).get("max_time");
                            long max2 = (Long) ((CompositeData) o2).get("max_time");
                            return (int) (max2 - max1);
                        }
                    });
            LoggerProvider.LOGGER.info(this.getClass().getSimpleName(), "\n" + content);
        }
	}

	/**
	 * The annotation names the properties file the lag value is taken from.
	 */
	@PropertyInject(properties = "META-INF/schedulejob.properties")
	public void setLag(long lag) {
        this.lag = lag;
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
