/*
 * Turns the live connector figures from ConnectorMonitor into JMX open data, and keeps two
 * histories that scheduled calls build up. The first is, per connector, a capped list of global
 * stats snapshots, each carrying its change since the snapshot before. The second is a map of
 * running requests keyed by connector, processor and start second. The snapshot methods add to
 * these histories and the clean-up methods prune them by age. All methods that touch the histories
 * are synchronized on this object, so a read never sees a history halfway through an update.
 */
package com.taobao.tomcat.monitor.module.connector;

import com.taobao.tomcat.monitor.rest.connector.ConnectorStat;
import com.taobao.tomcat.monitor.rest.connector.ConnectorThreadInfo;
import com.taobao.tomcat.monitor.rest.connector.SlowConnectionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.jvnet.hk2.annotations.Service;

/**
 * The connectors as open data, with the snapshots that the connector schedule jobs take and log:
 * global stats with their change since the snapshot before, and the slow requests seen.
 */
@Service
public class ConnectorMonitorMBeanImpl implements ConnectorMonitorMBean {

    /**
     * Source of every live figure; the histories below are built only from what it returns.
     */
    @Inject
    private ConnectorMonitor connectorMonitor;

    /** per connector, its global stats snapshots, oldest first */
    private final Map<String, LinkedList<ConnectorGlobalStats>> globalStats =
            new LinkedHashMap<String, LinkedList<ConnectorGlobalStats>>();

    /** each slow request seen, at the longest it was seen running, and when it was last seen */
    private final Map<String, SlowConnectionInfo> slowConnections = new LinkedHashMap<String, SlowConnectionInfo>();

    /**
     * Last time each key of slowConnections was seen, in epoch milliseconds. It holds the same
     * keys as slowConnections, and cleanUpSlowConnection relies on that to drop an entry from both
     * maps together.
     */
    private final Map<String, Long> slowConnectionsSeen = new HashMap<String, Long>();

    /**
     * Read and written only under this object's lock, through its synchronized setter and getter.
     */
    private int slowConnectionSize = 6;

    /**
     * Cap on snapshots per connector; with the default 10, the eleventh snapshot pushes out the
     * oldest. A lower value takes effect at the next snapshot, which trims the list down to it.
     */
    private int connectorGlobalStatsSize = 10;

    /**
     * @param fetchPos how many minutes back the snapshots go
     */
    @Override
    public synchronized TabularData getConnectorGlobalStats(int fetchPos) {
        // Turns fetchPos minutes into a cutoff in epoch milliseconds: fetchPos 5 gives now minus
        // 300000. The L suffix makes the product long.
        long since = System.currentTimeMillis() - fetchPos * 60000L;
        TabularType listType = ConnectorMonitorMBeanHelper.getConnectorGlobalStatsListType();
        // One row per connector, each row holding a nested table of that connector's snapshots.
        TabularData result = new TabularDataSupport(ConnectorMonitorMBeanHelper.getConnectorResultListType(listType));
        for (Map.Entry<String, LinkedList<ConnectorGlobalStats>> connector : globalStats.entrySet()) {
            TabularData values = new TabularDataSupport(listType);
            for (ConnectorGlobalStats stats : connector.getValue()) {
                // Older snapshots are skipped, but the connector still gets a row, possibly with
                // an empty table.
                if (stats.getTime() < since) {
                    continue;
                }
                // Whole seconds between this snapshot and the one before; 60500 ms gives 60. Under
                // one second this is 0, and each rate below then reports 0 instead of dividing by
                // zero.
                long seconds = stats.getDeltaTime() / 1000;
                Map<String, Object> items = new HashMap<String, Object>();
                items.put(TIME, stats.getTime());
                items.put(REQUEST_COUNT, stats.getRequestCount());
                // For example, 1200 more requests over 60 seconds gives 20 per second.
                items.put(REQUEST_COUNT_PER_SECOND, seconds > 0 ? (int) (stats.getDeltaRequestCount() / seconds) : 0);
                // Mean time per request over the interval, or 0 when no request came in, which
                // also avoids dividing by zero.
                items.put(AVG_TIME, stats.getDeltaRequestCount() > 0
                        ? stats.getDeltaProcessingTime() / stats.getDeltaRequestCount() : 0L);
                items.put(MAX_TIME, stats.getMaxTime());
                items.put(BYTES_SEND, stats.getBytesSent());
                items.put(BYTES_SEND_PER_SECOND, seconds > 0 ? stats.getDeltaBytesSend() / seconds : 0L);
                items.put(BYTES_RECEIVE, stats.getBytesReceived());
                items.put(BYTES_RECEIVE_PER_SECOND, seconds > 0 ? stats.getDeltaBytesReceived() / seconds : 0L);
                items.put(ERROR_COUNT, stats.getErrorCount());
                items.put(MAX_START_TIME, stats.getMaxStartTime());
                values.put(ConnectorMonitorMBeanHelper.getConnectorGlobalStats(items));
            }
            result.put(connectorResult(connector.getKey(), values, listType));
        }
        return result;
    }

    @Override
    public TabularData getConnectorGlobalRequestProcessor() {
        TabularData result = new TabularDataSupport(
                ConnectorMonitorMBeanHelper.getConnectorGlobalRequestProcessorListType());
        // Reads the live totals at call time, with no deltas and no history, so this method takes
        // no lock.
        for (com.taobao.tomcat.monitor.rest.connector.ConnectorGlobalStats stats : connectorMonitor
                .getConnectorGlobalStats()) {
            Map<String, Object> items = new HashMap<String, Object>();
            items.put(CONNECTOR, stats.getName());
            items.put(BYTES_SEND, stats.getBytesSent());
            items.put(BYTES_RECEIVE, stats.getBytesReceived());
            items.put(PROCESS_TIME, stats.getProcessingTime());
            items.put(ERROR_COUNT, stats.getErrorCount());
            items.put(MAX_START_TIME, stats.getMaxStartTime());
            items.put(MAX_TIME, stats.getMaxTime());
            items.put(REQUEST_COUNT, stats.getRequestCount());
            result.put(ConnectorMonitorMBeanHelper.getConnectorGlobalRequestProcessor(items));
        }
        return result;
    }

    @Override
    public TabularData getConnectorThreadInfo() {
        TabularType listType = ConnectorMonitorMBeanHelper.getConnectorThreadInfoListType();
        // Uses the same nested layout as getConnectorGlobalStats, but each connector's table holds
        // only one row.
        TabularData result = new TabularDataSupport(ConnectorMonitorMBeanHelper.getConnectorResultListType(listType));
        for (ConnectorThreadInfo info : connectorMonitor.getConnectorThreadInfo()) {
            Map<String, Object> items = new HashMap<String, Object>();
            items.put(THREAD_COUNT, info.getThreadCount());
            items.put(THREAD_BUSY, info.getThreadBusy());
            items.put(MIN_POOL_SIZE, info.getMinPoolSize());
            items.put(MAX_POOL_SIZE, info.getMaxPoolSize());
            TabularData values = new TabularDataSupport(listType);
            values.put(ConnectorMonitorMBeanHelper.getConnectorThreadInfo(items));
            result.put(connectorResult(info.getName(), values, listType));
        }
        return result;
    }

    /**
     * @param isWebServer leave out the processors whose request has ended
     */
    @Override
    public TabularData getConnectorStats(boolean isWebServer) {
        // Thread names mapped to ids, read once so that every row looks its worker up in the same
        // mapping.
        Map<String, Long> threads = ConnectorMonitorImpl.getCurrentThreadMapping();
        TabularData result = new TabularDataSupport(ConnectorMonitorMBeanHelper.getConnectorStatsListType());
        for (ConnectorStat stat : connectorMonitor.getConnectorStats(isWebServer)) {
            Long threadId = threads.get(stat.getWorkerThreadName());
            Map<String, Object> items = new HashMap<String, Object>();
            items.put(OBJECT_NAME_PROP, stat.getName());
            items.put(REMOTE_ADDR, stat.getRemoteAddr());
            items.put(URL, stat.getCurrentUri());
            items.put(QUERY_STRING, stat.getCurrentQueryString());
            items.put(METHOD, stat.getMethod());
            items.put(PROCESS_TIME, stat.getProcessingTime());
            items.put(REQUEST_PROCESS_TIME, stat.getRequestProcessingTime());
            // -1 when the worker's name is not in the mapping.
            items.put(THREAD_ID, threadId != null ? threadId : -1L);
            items.put(STAGE, stat.getStage());
            result.put(ConnectorMonitorMBeanHelper.getConnectorStats(items));
        }
        return result;
    }

    /**
     * @param startTime the least milliseconds a request has been running
     */
    @Override
    public TabularData getCurrentSlowConnectors(long startTime) {
        // Asks the monitor for the live requests, then filters them again by processing time in
        // toSlowConnections. It touches no history, so it is not synchronized.
        return toSlowConnections(connectorMonitor.getSlowConnectionList(startTime), startTime);
    }

    /**
     * @param startTime the least milliseconds a request was seen running
     */
    @Override
    public synchronized TabularData getSlowConnections(long startTime) {
        // Reads the recorded history, so a request that has since ended still shows here until
        // cleanUpSlowConnection drops it.
        return toSlowConnections(slowConnections.values(), startTime);
    }

    @Override
    public synchronized void snapshotConnectorGlobalStats() {
        // One timestamp for all connectors in this round, so their snapshots line up in time.
        long now = System.currentTimeMillis();
        for (com.taobao.tomcat.monitor.rest.connector.ConnectorGlobalStats current : connectorMonitor
                .getConnectorGlobalStats()) {
            LinkedList<ConnectorGlobalStats> snapshots = globalStats.get(current.getName());
            // A connector seen for the first time gets its list here; the LinkedHashMap keeps
            // connectors in the order they were first seen.
            if (snapshots == null) {
                snapshots = new LinkedList<ConnectorGlobalStats>();
                globalStats.put(current.getName(), snapshots);
            }
            ConnectorGlobalStats stats = new ConnectorGlobalStats();
            stats.setTime(now);
            stats.setBytesReceived(current.getBytesReceived());
            stats.setBytesSent(current.getBytesSent());
            stats.setErrorCount(current.getErrorCount());
            stats.setMaxTime(current.getMaxTime());
            stats.setMaxStartTime(current.getMaxStartTime());
            stats.setProcessingTime(current.getProcessingTime());
            stats.setRequestCount(current.getRequestCount());
            // The change is reckoned against the newest earlier snapshot, before this one is
            // appended; appending first would compare the snapshot with itself.
            stats.delta(snapshots.peekLast());
            snapshots.addLast(stats);
            // Trims from the front, so after the size is lowered, several old snapshots go in one
            // call.
            while (snapshots.size() > connectorGlobalStatsSize) {
                snapshots.removeFirst();
            }
        }
    }

    /**
     * Drops the snapshots taken before the deadline, in epoch milliseconds, but never a
     * connector's newest, which the next snapshot's change is reckoned from.
     */
    @Override
    public synchronized void cleanUpConnectorGlobalStats(long cleanUpTime) {
        for (LinkedList<ConnectorGlobalStats> snapshots : globalStats.values()) {
            // The size() > 1 test keeps the newest snapshot even when it is past the deadline. For
            // example, with three snapshots all older than the deadline, two are removed.
            while (snapshots.size() > 1 && snapshots.getFirst().getTime() < cleanUpTime) {
                snapshots.removeFirst();
            }
        }
    }

    /**
     * Records every request now running; one seen again keeps the longest time it was seen
     * running.
     */
    @Override
    public synchronized void snapshotSlowConnection() {
        long now = System.currentTimeMillis();
        // A threshold of 0 takes every running request, so each later query can apply its own
        // threshold.
        for (SlowConnectionInfo info : connectorMonitor.getSlowConnectionList(0)) {
            // the start time is reckoned from the processing time, so it may differ by a millisecond
            String key = info.getConnector() + "|" + info.getName() + "|" + info.getStartTime() / 1000;
            // The key holds the start second: for example, 5000123 and 5000124 ms both give 5000,
            // so two readings of one request land on the same entry.
            SlowConnectionInfo seen = slowConnections.get(key);
            // Of two readings of the same request, keeps the one with the longer processing time.
            if (seen == null || seen.getProcessingTime() < info.getProcessingTime()) {
                slowConnections.put(key, info);
            }
            // Updated even when the stored reading is kept, so a request that is still running is
            // not cleaned up.
            slowConnectionsSeen.put(key, now);
        }
    }

    /**
     * Drops the requests last seen before the deadline, in epoch milliseconds.
     */
    @Override
    public synchronized void cleanUpSlowConnection(long cleanUpTime) {
        // Walks the seen map with its iterator, so entries can be removed inside the loop without
        // a ConcurrentModificationException. The same key is removed from slowConnections too,
        // which keeps the two maps in step.
        for (Iterator<Map.Entry<String, Long>> it = slowConnectionsSeen.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Long> seen = it.next();
            if (seen.getValue() < cleanUpTime) {
                slowConnections.remove(seen.getKey());
                it.remove();
            }
        }
    }

    @Override
    public synchronized void setSlowConnectionSize(int slowConnectionSize) {
        this.slowConnectionSize = slowConnectionSize;
    }

    @Override
    public synchronized int getSlowConnectionSize() {
        return slowConnectionSize;
    }

    @Override
    public synchronized void setConnectorGlobalStatsSize(int connectorGlobalStatsSize) {
        this.connectorGlobalStatsSize = connectorGlobalStatsSize;
    }

    @Override
    public synchronized int getConnectorGlobalStatsSize() {
        return connectorGlobalStatsSize;
    }

    /**
     * getSlowConnections calls this while holding the lock, because it iterates the live values
     * view of slowConnections.
     */
    private static TabularData toSlowConnections(Iterable<SlowConnectionInfo> infos, long leastTime) {
        TabularData result = new TabularDataSupport(ConnectorMonitorMBeanHelper.getSlowConnectionListType());
        for (SlowConnectionInfo info : infos) {
            // Skips requests that have run for less than leastTime; MAX_TIME then carries the
            // processing time.
            if (info.getProcessingTime() < leastTime) {
                continue;
            }
            Map<String, Object> items = new HashMap<String, Object>();
            items.put(OBJECT_NAME_PROP, info.getName());
            items.put(START_TIME, info.getStartTime());
            items.put(URL, info.getUri());
            items.put(MAX_TIME, info.getProcessingTime());
            items.put(CONNECTOR, info.getConnector());
            result.put(ConnectorMonitorMBeanHelper.getSlowConnection(items));
        }
        return result;
    }

    /**
     * Wraps one connector's nested table as a row of the outer table, under the connector's name.
     */
    private static CompositeData connectorResult(String name, TabularData values,
            TabularType listType) {
        Map<String, Object> items = new HashMap<String, Object>();
        items.put(CONNECTOR_NAME, name);
        items.put(CONNECTOR_VALUE_LIST, values);
        return ConnectorMonitorMBeanHelper.getConnectorResult(items, listType);
    }
}
