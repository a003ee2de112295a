/*
 * Reads Tomcat connector statistics from MBeans on the platform MBean server and turns them into
 * REST transfer objects. Each public method queries a set of object names through JMXUtils, reads
 * named attributes for each name and builds one result object per name. A failure on one name
 * drops only that entry, so a method returns a partial list instead of failing. The global request
 * processors supply the totals and failure counts, and the thread pools supply the thread figures.
 * The per-request processors supply the live request view and the slow-request list, which also
 * matches worker thread names against live JVM threads.
 */
package com.taobao.tomcat.monitor.module.connector;

import com.taobao.tomcat.monitor.framework.annotation.MonitorModule;
import com.taobao.tomcat.monitor.rest.connector.ConnectorGlobalStats;
import com.taobao.tomcat.monitor.rest.connector.ConnectorStat;
import com.taobao.tomcat.monitor.rest.connector.ConnectorThreadInfo;
import com.taobao.tomcat.monitor.rest.connector.RequestFailureStat;
import com.taobao.tomcat.monitor.rest.connector.SlowConnectionInfo;
import com.taobao.tomcat.monitor.util.JMXUtils;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jvnet.hk2.annotations.Service;

@Service
@MonitorModule("ConnectorMonitor")
public class ConnectorMonitorImpl implements ConnectorMonitor {

  /**
   * Builds one aggregate record per global request processor name, and a null name array yields an
   * empty list. A failed lookup or cast on any required attribute logs the error and leaves that
   * connector out. Only maxStartTime may be absent without losing the entry.
   */
  @Override
  public List<ConnectorGlobalStats> getConnectorGlobalStats() {
    List<ConnectorGlobalStats> statsList = new ArrayList<ConnectorGlobalStats>();
    ObjectName[] connectorNames = JMXUtils.getObjectNames(GLOBAL_REQUEST_PROCESSOR);
    ConnectorGlobalStats globalStats = null;

    if (connectorNames != null) {
      for (ObjectName connectorName : connectorNames) {
        try {
          globalStats = new ConnectorGlobalStats();
          // ObjectName.unquote throws when the value is not quoted, which sends the connector to
          // the catch below and drops it.
          globalStats.setName(ObjectName.unquote(connectorName
              .getKeyProperty("name")));
          globalStats.setBytesReceived((Long) mbeanServer.getAttribute(
              connectorName, "bytesReceived"));
          globalStats.setBytesSent((Long) mbeanServer.getAttribute(connectorName,
              "bytesSent"));
          globalStats.setErrorCount((Integer) mbeanServer.getAttribute(
              connectorName, "errorCount"));
          globalStats.setMaxTime((Long) mbeanServer.getAttribute(connectorName,
              "maxTime"));
          globalStats.setProcessingTime((Long) mbeanServer.getAttribute(
              connectorName, "processingTime"));
          globalStats.setRequestCount((Integer) mbeanServer.getAttribute(
              connectorName, "requestCount"));
          // This has its own try so that a missing maxStartTime leaves only that field unset and
          // the connector is still added.
          try {
            globalStats.setMaxStartTime((Long) mbeanServer.getAttribute(
                connectorName, "maxStartTime"));
          } catch (Exception e) {
            // ignore, maxStartTime is optional
          }

          statsList.add(globalStats);
        } catch (Exception ex) {
          LoggerProvider.LOGGER.error("ConnectorMonitor",
              "exception occur when executing getConnectorGlobalStats", ex);
        }
      }
    }
    return statsList;
  }

  /**
   * Pairs each entry of REQUEST_FAILURE_TYPES with the count at the same index of the int[]
   * attribute, so types {a, b} with counts [3, 0] give {a=3, b=0}. A connector whose attribute is
   * null is skipped. Any exception drops that connector without logging, including an array
   * shorter than the type list or a value that is not an int[].
   */
  @Override
  public List<RequestFailureStat> getRequestFailureStats() {
    ObjectName[] connectorNames = JMXUtils.getObjectNames(GLOBAL_REQUEST_PROCESSOR);
    List<RequestFailureStat> result = new ArrayList<RequestFailureStat>();

    if (connectorNames != null) {
      for (ObjectName connectorName : connectorNames) {
        try {
          Object attribute = mbeanServer.getAttribute(connectorName,
              "requestFailureCount");
          if (attribute != null) {
            int[] requestFailureCounts = (int[]) attribute;
            Map<String, Integer> failureCountMap = new HashMap<String, Integer>(
                REQUEST_FAILURE_TYPES.length);
            for (int i = 0; i < REQUEST_FAILURE_TYPES.length; i++) {
              failureCountMap.put(REQUEST_FAILURE_TYPES[i],
                  requestFailureCounts[i]);
            }

            String name = ObjectName.unquote(connectorName
                .getKeyProperty("name"));
            result.add(new RequestFailureStat(name, failureCountMap));
          }
        } catch (Exception e) {
          // ignore
        }
      }
    }
    return result;
  }

  /**
   * Builds one record per thread pool name: the live counts come from currentThreadsBusy and
   * currentThreadCount, the bounds from minSpareThreads and maxThreads. On any error the pool is
   * logged and left out.
   */
  @Override
  public List<ConnectorThreadInfo> getConnectorThreadInfo() {
    List<ConnectorThreadInfo> threadInfos = new ArrayList<ConnectorThreadInfo>();
    ObjectName[] connectorNames = JMXUtils.getObjectNames(CONNECTOR_THREAD_POOL);

    if (connectorNames != null) {
      for (ObjectName connectorName : connectorNames) {
        try {
          ConnectorThreadInfo threadInfo = new ConnectorThreadInfo();
          threadInfo.setName(ObjectName.unquote(connectorName
              .getKeyProperty("name")));
          threadInfo.setThreadBusy((Integer) mbeanServer.getAttribute(connectorName,
              "currentThreadsBusy"));
          threadInfo.setThreadCount((Integer) mbeanServer.getAttribute(connectorName,
              "currentThreadCount"));
          threadInfo.setMinPoolSize((Integer) mbeanServer.getAttribute(connectorName,
              "minSpareThreads"));
          threadInfo.setMaxPoolSize((Integer) mbeanServer.getAttribute(connectorName,
              "maxThreads"));

          threadInfos.add(threadInfo);
        } catch (Exception ex) {
          LoggerProvider.LOGGER.error("ConnectorMonitor",
              "exception occur when executing getConnectorThreadInfo", ex);
        }
      }
    }
    return threadInfos;
  }

  /**
   * Builds one record per request processor. Stage later indexes REQUEST_PROCESSING_STAGES, and
   * only values 0 to 7 get that far. When alive is true, processors in stage 7 are skipped as
   * well.
   */
  @Override
  public List<ConnectorStat> getConnectorStats(boolean alive) {
    List<ConnectorStat> statsList = new ArrayList<ConnectorStat>();
    ObjectName[] connectorNames = JMXUtils.getObjectNames(REQUEST_PROCESSOR);

    if (connectorNames != null) {
      for (ObjectName connectorName : connectorNames) {
        try {
          int stage = (Integer) mbeanServer.getAttribute(connectorName, "stage");
          if (stage < 0 || stage > 7) {
            continue;
          }
          if (stage == 7 && alive) {
            continue;
          }

          // Here the name key is used as stored, without unquoting.
          ConnectorStat connectorStat = new ConnectorStat(
              connectorName.getKeyProperty("name"));
          connectorStat.setBytesReceived((Long) mbeanServer.getAttribute(connectorName,
              "bytesReceived"));
          connectorStat.setBytesSent((Long) mbeanServer.getAttribute(connectorName,
              "bytesSent"));
          connectorStat.setErrorCount((Integer) mbeanServer.getAttribute(
              connectorName, "errorCount"));
          connectorStat.setMaxTime((Long) mbeanServer.getAttribute(connectorName,
              "maxTime"));
          connectorStat.setProcessingTime((Long) mbeanServer.getAttribute(
              connectorName, "processingTime"));
          connectorStat.setRequestCount((Integer) mbeanServer.getAttribute(
              connectorName, "requestCount"));
          // Unlike in the global stats, maxStartTime is required here: if it cannot be read, the
          // processor is logged and dropped.
          connectorStat.setMaxStartTime((Long) mbeanServer.getAttribute(
              connectorName, "maxStartTime"));
          connectorStat.setRemoteAddr((String) mbeanServer.getAttribute(connectorName,
              "remoteAddr"));
          connectorStat.setCurrentUri((String) mbeanServer.getAttribute(connectorName,
              "currentUri"));
          connectorStat.setCurrentQueryString((String) mbeanServer.getAttribute(
              connectorName, "currentQueryString"));
          connectorStat.setMethod((String) mbeanServer.getAttribute(connectorName,
              "method"));
          connectorStat.setRequestProcessingTime((Long) mbeanServer.getAttribute(
              connectorName, "requestProcessingTime"));
          connectorStat.setWorkerThreadName((String) mbeanServer.getAttribute(
              connectorName, "workerThreadName"));

          connectorStat.setStage(REQUEST_PROCESSING_STAGES[stage]);

          // The average is set only when at least one request was counted, which avoids dividing
          // by zero. It uses integer division: processingTime 1050 over requestCount 4 gives 262.
          if (connectorStat.getRequestCount() > 0) {
            long averageProcessingTime = connectorStat.getProcessingTime()
                / connectorStat.getRequestCount();
            connectorStat.setAverageProcessingTime(averageProcessingTime);
          }

          statsList.add(connectorStat);
        } catch (Exception ex) {
          LoggerProvider.LOGGER.error("ConnectorMonitor",
              "exception occur when executing getConnectorStats", ex);
        }
      }
    }
    return statsList;
  }

  @Override
  public List<SlowConnectionInfo> getSlowConnectionList(long millis) {
    // The requests being processed for longer than millis, each with the id of the worker thread
    // serving it, or -1 when no live thread bears the worker's name.
    List<SlowConnectionInfo> slowList = new ArrayList<SlowConnectionInfo>();
    // The thread-name map is taken once before the loop, so a worker thread started after this
    // point gets -1.
    Map<String, Long> threads = getCurrentThreadMapping();
    for (ObjectName processorName : JMXUtils.getObjectNames(REQUEST_PROCESSOR)) {
      try {
        int stage = (Integer) mbeanServer.getAttribute(processorName, "stage");
        long time = (Long) mbeanServer.getAttribute(processorName, "requestProcessingTime");
        // The threshold is strict: a request whose time is exactly millis is not listed.
        if (stage == 7 || time <= millis) {
          continue;
        }
        SlowConnectionInfo info = new SlowConnectionInfo();
        // The worker key is unquoted, so it must be a quoted value, or the entry is logged and
        // dropped.
        info.setConnector(ObjectName.unquote(processorName.getKeyProperty("worker")));
        info.setName(processorName.getKeyProperty("name"));
        info.setMethod((String) mbeanServer.getAttribute(processorName, "method"));
        info.setUri((String) mbeanServer.getAttribute(processorName, "currentUri"));
        info.setRemoteAddr((String) mbeanServer.getAttribute(processorName, "remoteAddr"));
        info.setProcessingTime(time);
        // The start time is worked back from the elapsed time: now at 10000 ms and time at 3000 ms
        // give 7000.
        info.setStartTime(System.currentTimeMillis() - time);
        Long threadId = threads.get(mbeanServer.getAttribute(processorName, "workerThreadName"));
        info.setThreadId(threadId != null ? threadId : -1L);
        slowList.add(info);
      } catch (Exception ex) {
        LoggerProvider.LOGGER.error("ConnectorMonitor",
            "exception occur when executing getSlowConnectionList", ex);
      }
    }
    return slowList;
  }

  /**
   * Calls resetMaxTime with no arguments on every global request processor, using a server fetched
   * from JMXUtils in a local variable. Each failure is logged as a warning and the loop goes on.
   */
  private void resetRequestInfoMaxTime() {
    MBeanServer mbeanServer = JMXUtils.getMBeanServer();
    ObjectName[] globalNames = JMXUtils.getObjectNames(GLOBAL_REQUEST_PROCESSOR);

    if (globalNames != null && globalNames.length > 0) {
      for (ObjectName objectName : globalNames) {
        try {
          mbeanServer.invoke(objectName, "resetMaxTime", new Object[] {},
              new String[] {});
        } catch (Exception ex) {
          LoggerProvider.LOGGER.warn("ConnectorMonitor",
              "exception occur when executing snapshotSlowConnection", ex);
        }
      }
    }
  }

  /**
   * Maps each thread's name to its id from a single ThreadMXBean snapshot. When names repeat, the
   * id seen last in the array wins, because HashMap.put replaces the earlier value.
   */
  static Map<String, Long> getCurrentThreadMapping() {
    ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().getThreadInfo(
        ManagementFactory.getThreadMXBean().getAllThreadIds());

    Map<String, Long> map = new HashMap<String, Long>(threadInfos.length);
    for (ThreadInfo threadInfo : threadInfos) {
      map.put(threadInfo.getThreadName(), threadInfo.getThreadId());
    }
    return map;
  }

}
