/*
 * Declares, as an HK2 contract, connector monitoring operations: queries that return TabularData,
 * snapshot calls, clean-up calls that take a time, and settable sizes for slow connections and
 * global stats. The constants name the open types and the row item keys that
 * ConnectorMonitorMBeanHelper builds.
 */
package com.taobao.tomcat.monitor.module.connector;

import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ConnectorMonitorMBean {

	/**
	 * Each X and X_LIST pair below names a composite row type and the table type built over it.
	 */
	static final String SLOW_CONNECTION = "SLOW_CONNECTION";
	static final String SLOW_CONNECTION_LIST = "SLOW_CONNECTION_LIST";

	static final String CONNECTOR_RESULT = "CONNECTOR_RESULT";
	static final String CONNECTOR_GLOBAL_STATS_LIST = "CONNECTOR_GLOBAL_STATS_LIST";
	static final String CONNECTOR_STATS_LIST = "CONNECTOR_STATS_LIST";
	static final String CONNECTOR_RESULT_LIST = "CONNECTOR_RESULT_LIST";
	static final String CONNECTOR_GLOBAL_STATS = "CONNECTOR_GLOBAL_STATS";
	static final String CONNECTOR_STATS = "CONNECTOR_STATS";

	static final String CONNECTOR_GLOBAL_REQUEST_PROCESSOR = "CONNECTOR_GLOBAL_REQUEST_PROCESSOR";
	static final String CONNECTOR_GLOBAL_REQUEST_PROCESSOR_LIST = "CONNECTOR_GLOBAL_REQUEST_PROCESSOR_LIST";
	static final String CONNECTOR_THREAD_INFO = "CONNECTOR_THREAD_INFO";
	static final String CONNECTOR_THREAD_INFO_LIST = "CONNECTOR_THREAD_INFO_LIST";

	/**
	 * The two items of a CONNECTOR_RESULT row: the connector's name as a String and a nested table
	 * whose type the caller chooses.
	 */
	static final String CONNECTOR_NAME = "connectorName";
	static final String CONNECTOR_VALUE_LIST = "valueList";

	/**
	 * Item keys of a CONNECTOR_GLOBAL_STATS row; the short keys rc_s, bs_s and br_s sit beside
	 * request_count, bytes_send and bytes_receive in the same row.
	 */
	static final String TIME = "time";
	static final String REQUEST_COUNT = "request_count";
	static final String REQUEST_COUNT_PER_SECOND = "rc_s";

	static final String AVG_TIME = "avg_time";
	static final String MAX_TIME = "max_time";
	static final String MAX_START_TIME = "max_start_time";

	static final String BYTES_SEND = "bytes_send";
	static final String BYTES_SEND_PER_SECOND = "bs_s";
	static final String BYTES_RECEIVE = "bytes_receive";
	static final String BYTES_RECEIVE_PER_SECOND = "br_s";

	static final String ERROR_COUNT = "error_count";

	/**
	 * Item keys of a CONNECTOR_THREAD_INFO row; the helper types all four as INTEGER.
	 */
	static final String THREAD_COUNT = "thread_count";
	static final String THREAD_BUSY = "thread_busy";
	static final String MIN_POOL_SIZE = "min_pool_size";
	static final String MAX_POOL_SIZE = "max_pool_size";

	/**
	 * Item keys of a CONNECTOR_STATS row, together with OBJECT_NAME_PROP; process_time,
	 * request_process_time and thread_id are typed LONG and the rest String.
	 */
	static final String REMOTE_ADDR = "remote_addr";
	static final String URL = "url";
	static final String QUERY_STRING = "query_string";
	static final String METHOD = "method";
	static final String PROCESS_TIME = "process_time";
	static final String REQUEST_PROCESS_TIME = "request_process_time";
	static final String THREAD_ID = "thread_id";
	static final String STAGE = "stage";

	/**
	 * START_TIME appears only in SLOW_CONNECTION rows; CONNECTOR is a String item in both the
	 * SLOW_CONNECTION and CONNECTOR_GLOBAL_REQUEST_PROCESSOR rows.
	 */
	static final String START_TIME = "start_time";
	static final String CONNECTOR = "connector";
	static final String OBJECT_NAME_PROP = "object_name_prop";

	public TabularData getConnectorGlobalStats(int fetchPos);

	public TabularData getConnectorGlobalRequestProcessor();

	public TabularData getConnectorThreadInfo();

	public TabularData getConnectorStats(boolean isWebServer);

	public TabularData getCurrentSlowConnectors(long startTime);

	public TabularData getSlowConnections(long startTime);

	public void snapshotConnectorGlobalStats();

	public void cleanUpConnectorGlobalStats(long cleanUpTime);

	public void snapshotSlowConnection();

	public void cleanUpSlowConnection(long cleanUpTime);

	public void setSlowConnectionSize(int slowConnectionSize);

	public int getSlowConnectionSize();

	public void setConnectorGlobalStatsSize(int connectorGlobalStatsSize);

	public int getConnectorGlobalStatsSize();

}
