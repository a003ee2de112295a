/*
 * On each run, finds every GlobalRequestProcessor MBean, one per connector, and logs its
 * cumulative bytes, processing time, longest response, request count and error count. It then
 * finds that connector's RequestProcessor MBeans and logs the same figures for each of them.
 * Unless MonitorMode.isEagleeyeOnly() is true, it also reads each MBean's requestFailureCount int
 * array and logs only the per-slot increase since the previous run. Slot i is named by
 * ConnectorMonitor.REQUEST_FAILURE_TYPES[i]. The last seen counts live in two maps that persist
 * across runs, so the first run logs the full totals and later runs log only growth.
 */
package com.taobao.tomcat.monitor.schedule.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.module.connector.ConnectorMonitor;
import com.taobao.tomcat.monitor.util.JMXUtils;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jvnet.hk2.annotations.Service;

/**
 * 收集Tomcat运行过程中的全局请求处理统计信息以及分Connector运行的处理统计信息<br>
 * 失败请求计数依赖tomcat version >= 7.0.56
 */
@Deprecated
@Service
public class FailedRequestInfoScheduleJob extends ScheduleJobSupport {
    private static final String LOGGER = "tomcat";

    private static final StatLogger statLogger = EagleEye.statLogger(LOGGER);

    private static final String GLOBAL_REQUEST_STAT = "GLOBAL_REQUEST_STAT";

    private static final String REQUEST_STAT = "REQUEST_STAT";

    private static final String BYTE_SEND_RECEIVE = "BYTE_SEND_RECEIVE";

    private static final String PROCESSING_TIME = "PROCESSING_TIME";

    private static final String LONGEST_RESPONSE_TIME = "LONGEST_RESPONSE_TIME";

    private static final String LONGEST_RESPONSE_START_TIME = "LONGEST_RESPONSE_START_TIME";

    private static final String TOTAL_REQUEST_COUNT = "TOTAL_REQUEST_COUNT";

    private static final String RESPONSE_CODE_OVER_400_COUNT = "RESPONSE_CODE_OVER_400_COUNT";

    // FAILURE

    private static final String GLOBAL_REQUEST_FAILURE_COUNT = "GLOBAL_REQUEST_FAILURE_COUNT";

    private static final String REQUEST_FAILURE_COUNT = "REQUEST_FAILURE_COUNT";

    /**
     * Last requestFailureCount seen for each connector name. The arrays are overwritten in place
     * on every run, so each delta is measured against the previous run.
     */
    private Map<String, long[]> lastGlobalReqFailCounts;

    /**
     * Maps worker (connector) name to processor name to the last requestFailureCount seen. An
     * inner map is created the first time a worker is seen.
     */
    private Map<String, Map<String, long[]>> lastReqFailCounts;

    /**
     * Fetched on the first run and reused by every later run and helper.
     */
    private MBeanServer server;

    public FailedRequestInfoScheduleJob() {
        // Logs this notice once per instance; run checks the same flag before each failure-count
        // call, so in this mode failure counts are never logged.
        if (MonitorMode.isEagleeyeOnly()) {
            LoggerProvider.LOGGER
                .info(toString(),
                    "tomcat's version less than 7.0.56, won't log global request processor failure counts.");
        }
    }

    @Override
    public boolean permitAdd() {
        return true;
    }

    @Override
    public void run() throws Exception {
        if (server == null) {
            server = JMXUtils.getMBeanServer();
        }

        // The wildcard domain and the trailing ",*" match the global processor of every connector
        // in any domain, whatever other key properties it has.
        ObjectName globalReqProcessorName = new ObjectName("*:type=GlobalRequestProcessor,*");
        ObjectName[] names = JMXUtils.getObjectNames(globalReqProcessorName);

        if (lastGlobalReqFailCounts == null) {
            // Created once, sized to the first run's connector count; connectors that appear later
            // are still added by put.
            lastGlobalReqFailCounts = new HashMap<String, long[]>(names.length);
        }

        for (ObjectName objectName : names) {
            // The name key value is quoted inside the ObjectName. unquote yields the plain
            // connector name, which serves as the stat key and is quoted again to build the worker
            // pattern in logRequestProcessorInfo.
            String connectorName = ObjectName.unquote(objectName.getKeyProperty("name"));

            if (!MonitorMode.isEagleeyeOnly()) {
                // Only the failure-count method swallows its own errors. An exception from either
                // stat method leaves run and skips the remaining connectors for this run.
                logGlobalRequestProcessorFailureCounts(objectName, connectorName);
            }
            logGlobalRequestProcessorStat(objectName, connectorName);
            logRequestProcessorInfo(connectorName);
        }
    }

    /**
     * Logs cumulative values as read, not deltas, as six GLOBAL_REQUEST_STAT records keyed by
     * connector name. A missing attribute or an unexpected type throws out of the method, except
     * for maxStartTime, which is caught.
     */
    private void logGlobalRequestProcessorStat(ObjectName objectName, String connectorName) throws Exception {
        long bytesSent = ((Long) server.getAttribute(objectName, "bytesSent")).longValue();
        long bytesReceived = ((Long) server.getAttribute(objectName, "bytesReceived")).longValue();
        statLogger.stat(GLOBAL_REQUEST_STAT, BYTE_SEND_RECEIVE, connectorName).arraySet(
            new long[] { bytesSent, bytesReceived });

        long processingTime = ((Long) server.getAttribute(objectName, "processingTime")).longValue();
        statLogger.stat(GLOBAL_REQUEST_STAT, PROCESSING_TIME, connectorName).arraySet(new long[] { processingTime });

        long maxTime = ((Long) server.getAttribute(objectName, "maxTime")).longValue();
        statLogger.stat(GLOBAL_REQUEST_STAT, LONGEST_RESPONSE_TIME, connectorName).arraySet(new long[] { maxTime });

        try {
            long maxStartTime = ((Long) server.getAttribute(objectName, "maxStartTime")).longValue();
            statLogger.stat(GLOBAL_REQUEST_STAT, LONGEST_RESPONSE_START_TIME, connectorName).arraySet(
                new long[] { maxStartTime });
        } catch (Exception e) {
            // maxStartTime 属性可能不存在, 忽略
        }

        // requestCount and errorCount are read as Integer and widened to long for the record
        // array.
        int requestCount = ((Integer) server.getAttribute(objectName, "requestCount")).intValue();
        statLogger.stat(GLOBAL_REQUEST_STAT, TOTAL_REQUEST_COUNT, connectorName).arraySet(
            new long[] { requestCount });

        int errorCount = ((Integer) server.getAttribute(objectName, "errorCount")).intValue();
        statLogger.stat(GLOBAL_REQUEST_STAT, RESPONSE_CODE_OVER_400_COUNT, connectorName).arraySet(
            new long[] { errorCount });
    }

    /**
     * Example: with a stored [2,0,5] and an MBean value of [3,0,5], the delta is [1,0,0], only
     * slot 0 is logged with value 1, and the stored array becomes [3,0,5]. The whole body sits in
     * a try, so a missing attribute skips this connector without logging.
     */
    private void logGlobalRequestProcessorFailureCounts(ObjectName objectName, String connectorName) throws Exception {
        try {
            int[] mBeanReqFailCount = (int[]) server.getAttribute(objectName, "requestFailureCount");

            // The stored array starts all zeros with the MBean array's length, so on the first
            // sighting the delta equals the full cumulative count.
            if (lastGlobalReqFailCounts.get(connectorName) == null) {
                lastGlobalReqFailCounts.put(connectorName, new long[mBeanReqFailCount.length]);
            }

            long[] deltaReqFailCount = new long[mBeanReqFailCount.length];
            long[] lastReqFailCount = lastGlobalReqFailCounts.get(connectorName);

            for (int i = 0; i < deltaReqFailCount.length; i++) {
                // If a counter drops, the delta is negative and nothing is logged, but the stored
                // value still follows the MBean.
                deltaReqFailCount[i] = mBeanReqFailCount[i] - lastReqFailCount[i];
                lastReqFailCount[i] = mBeanReqFailCount[i];

                if (deltaReqFailCount[i] > 0) {
                    // The failure type name is the first stat key, so each type forms its own
                    // series per connector.
                    statLogger.stat(ConnectorMonitor.REQUEST_FAILURE_TYPES[i], GLOBAL_REQUEST_FAILURE_COUNT,
                        connectorName).arraySet(new long[] { deltaReqFailCount[i] });
                }
            }
        } catch (Exception e) {
            // requestFailureCount 属性可能不存在, 忽略
        }
    }

    private void logRequestProcessorInfo(String workerName) throws Exception {
        if (lastReqFailCounts == null) {
            // Created on the first call, with the other map, and kept across runs.
            lastReqFailCounts = new HashMap<String, Map<String, long[]>>(2);
        }

        // quote re-escapes the plain connector name so that it matches the quoted worker key
        // property of that connector's request processors.
        ObjectName requestProcessorNamePattern = new ObjectName("*:type=RequestProcessor,worker="
            + ObjectName.quote(workerName) + ",*");
        ObjectName[] reqProcessorNames = JMXUtils.getObjectNames(requestProcessorNamePattern);

        // Created once per worker. Processors that appear later are added one by one in
        // logRequestProcessorFailureCounts.
        if (lastReqFailCounts.get(workerName) == null) {
            lastReqFailCounts.put(workerName, new HashMap<String, long[]>(reqProcessorNames.length));
        }

        for (ObjectName objectName : reqProcessorNames) {
            // Unlike the connector name, this name is used exactly as getKeyProperty returns it,
            // without unquoting.
            String name = objectName.getKeyProperty("name");

            if (!MonitorMode.isEagleeyeOnly()) {
                logRequestProcessorFailureCounts(workerName, objectName, name);
            }
            logRequestProcessorStat(workerName, objectName, name);
        }
    }

    /**
     * Same delta logic as the global version, but without a try. A missing requestFailureCount
     * attribute or a wrong type throws up through logRequestProcessorInfo into run and ends the
     * run.
     */
    private void logRequestProcessorFailureCounts(String workerName, ObjectName objectName, String name)
                                                                                                        throws Exception {
        // The inner map for workerName always exists here, because logRequestProcessorInfo creates
        // it before looping over processors.
        long[] lastReqFailCount = lastReqFailCounts.get(workerName).get(name);
        int[] mBeanReqFailCount = (int[]) server.getAttribute(objectName, "requestFailureCount");

        if (lastReqFailCount == null) {
            lastReqFailCount = new long[mBeanReqFailCount.length];
            lastReqFailCounts.get(workerName).put(name, lastReqFailCount);
        }

        long[] deltaReqFailCount = new long[mBeanReqFailCount.length];

        for (int i = 0; i < deltaReqFailCount.length; i++) {

            deltaReqFailCount[i] = mBeanReqFailCount[i] - lastReqFailCount[i];
            lastReqFailCount[i] = mBeanReqFailCount[i];

            if (deltaReqFailCount[i] > 0) {
                // The worker and processor names are both keys, so each processor gets its own
                // failure series.
                statLogger.stat(ConnectorMonitor.REQUEST_FAILURE_TYPES[i], REQUEST_FAILURE_COUNT, workerName, name)
                    .arraySet(new long[] { deltaReqFailCount[i] });
            }
        }
    }

    /**
     * Logs the same six cumulative figures as the global stat under REQUEST_STAT, with the
     * processor name as an extra key.
     */
    private void logRequestProcessorStat(String workerName, ObjectName objectName, String name) throws Exception {
        long bytesSent = ((Long) server.getAttribute(objectName, "bytesSent")).longValue();
        long bytesReceived = ((Long) server.getAttribute(objectName, "bytesReceived")).longValue();
        statLogger.stat(REQUEST_STAT, BYTE_SEND_RECEIVE, workerName, name).arraySet(
            new long[] { bytesSent, bytesReceived });

        long processingTime = ((Long) server.getAttribute(objectName, "processingTime")).longValue();
        statLogger.stat(REQUEST_STAT, PROCESSING_TIME, workerName, name).arraySet(new long[] { processingTime });

        long maxTime = ((Long) server.getAttribute(objectName, "maxTime")).longValue();
        statLogger.stat(REQUEST_STAT, LONGEST_RESPONSE_TIME, workerName, name).arraySet(new long[] { maxTime });

        // This attribute may not exist, so a failure here skips only this metric, as in the global
        // stat.
        try {
            long maxStartTime = ((Long) server.getAttribute(objectName, "maxStartTime")).longValue();
            statLogger.stat(REQUEST_STAT, LONGEST_RESPONSE_START_TIME, workerName, name).arraySet(
                new long[] { maxStartTime });
        } catch (Exception e) {
            // maxStartTime 属性可能不存在, 忽略
        }

        int requestCount = ((Integer) server.getAttribute(objectName, "requestCount")).intValue();
        statLogger.stat(REQUEST_STAT, TOTAL_REQUEST_COUNT, workerName, name)
            .arraySet(new long[] { requestCount });

        int errorCount = ((Integer) server.getAttribute(objectName, "errorCount")).intValue();
        statLogger.stat(REQUEST_STAT, RESPONSE_CODE_OVER_400_COUNT, workerName, name)
            .arraySet(new long[] { errorCount });
    }
}
