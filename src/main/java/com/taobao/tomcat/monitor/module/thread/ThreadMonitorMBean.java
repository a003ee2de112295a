package com.taobao.tomcat.monitor.module.thread;

import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ThreadMonitorMBean {

	static final String THREAD_INFO = "THREAD_INFO";

	static final String THREAD_INFO_LIST = "THREAD_INFO_LIST";

	static final String THREAD_ID = "thread_id";

	/**
	 * Exposed as a STRING item in the CPU info composite type.
	 */
	static final String CPU_PERCENTAGE = "cpu_percentage";

	static final String THREAD_NAME = "thread_name";

	static final String THREAD_STATE = "state";

	/**
	 * The literal is spelled "THEAD"; the value is the type name clients see, so changing it
	 * changes the exposed type.
	 */
	static final String THREAD_CPU_INFO = "THEAD_CPU_INFO";

	static final String THREAD_CPU_INFO_LIST = "THEAD_CPU_INFO_LIST";

	/**
	 * Return id, name and state of all the threads in the current JVM
	 */
	TabularData getThreadInfo();

	/**
	 * Return current CPU times that each of the threads has executed with the
	 * specified IDs
	 * 
	 * @param threadIds
	 * @param interval
	 */
	TabularData getCpuTimeInfo(long[] threadIds, int interval);

	/**
	 * Return the thread info of CPU consuming threads. The content is
	 * including thread name & ID, busy percentage of CPU and the state of thread
	 * 
	 * @param cpuPercentageThreshold
	 * @param minThreadSize
	 */
	TabularData getBusyThreads(double cpuPercentageThreshold, int minThreadSize);

	/**
	 * take a snapshot for the threads
	 */
	void snapshotThreads();

	/**
	 * set the maxThreadInfoSize of the thread info queue
	 * 
	 * @param maxSize
	 */
	void setThreadInfoSnapshotSize(int maxSize);

	/**
	 * Returns the size set by setThreadInfoSnapshotSize.
	 */
	int getThreadInfoSnapshotSize();

	/**
	 * remove outdated thread info
	 * 
	 * @param windowSize
	 *            the size of the new thread info
	 */
	void cleanUpThreadInfo(long windowSize);
}
