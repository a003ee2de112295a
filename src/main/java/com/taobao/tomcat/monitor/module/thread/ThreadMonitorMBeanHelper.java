/*
 * Builds and caches the JMX open types for per-thread rows and tables, and wraps caller-supplied
 * maps into rows of those types. There are two row shapes: a thread info row with id, name and
 * state, and a CPU info row that adds cpu_percentage. Each row shape has a table type built from
 * it whose index covers all of its items. Every type is created on first use, kept in a static
 * field and returned from then on, and each OpenDataException is rethrown unchecked; maps passed
 * in must use exactly the ThreadMonitorMBean key constants.
 */
package com.taobao.tomcat.monitor.module.thread;

import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class ThreadMonitorMBeanHelper {

	private static CompositeType threadInfoType;

	private static TabularType threadInfoListType;

	private static CompositeType threadCpuInfoType;

	private static TabularType threadCpuInfoListType;

	/**
	 * Table type for CPU info rows. It obtains its row type from getThreadCpuInfoCompositeType, so
	 * the row type is built first when needed and the table always uses the cached instance.
	 */
	public static TabularType getThreadCpuInfoListType() {
		if (threadCpuInfoListType != null) {
			return threadCpuInfoListType;
		}

		CompositeType rowType = getThreadCpuInfoCompositeType();
		try {
			// keySet of a CompositeType yields item names in sorted order, so the index is
			// cpu_percentage, state, thread_id, thread_name, and a row clashes only when all four
			// of its values equal an existing row's.
			Set<String> types = rowType.keySet();
			threadCpuInfoListType = new TabularType(ThreadMonitorMBean.THREAD_CPU_INFO_LIST,
					ThreadMonitorMBean.THREAD_CPU_INFO_LIST, rowType,
					types.toArray(new String[types.size()]));
			return threadCpuInfoListType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new thread cpu info composite type.
	 */
	public static CompositeType getThreadCpuInfoCompositeType() {
		if (threadCpuInfoType != null) {
			return threadCpuInfoType;
		}

		String[] itemNames = new String[] { ThreadMonitorMBean.THREAD_ID,
				ThreadMonitorMBean.THREAD_STATE, ThreadMonitorMBean.THREAD_NAME,
				ThreadMonitorMBean.CPU_PERCENTAGE };
		String[] itemDescriptions = itemNames;

		// Types pair with itemNames by position: thread_id is a Long, while state, thread_name and
		// cpu_percentage are Strings, so the percentage must be passed as text.
		@SuppressWarnings("rawtypes")
		OpenType[] itemTypes = new OpenType[] { SimpleType.LONG, SimpleType.STRING,
				SimpleType.STRING, SimpleType.STRING };
		try {
			threadCpuInfoType = new CompositeType(ThreadMonitorMBean.THREAD_CPU_INFO,
					ThreadMonitorMBean.THREAD_CPU_INFO, itemNames, itemDescriptions,
					itemTypes);
			return threadCpuInfoType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new composite data for thread cpu info.
	 */
	public static CompositeData getThreadCpuInfo(Map<String, Object> items) {
		try {
			// The map needs exactly the four CPU info keys with the types above; anything else
			// fails inside CompositeDataSupport and is rethrown as RuntimeException.
			return new CompositeDataSupport(getThreadCpuInfoCompositeType(), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new composite data for thread info.
	 */
	public static CompositeData getThreadInfo(Map<String, Object> items) {
		try {
			// Expects exactly thread_id as a Long plus thread_name and state as Strings.
			return new CompositeDataSupport(getThreadInfoCompositeType(), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new thread info composite type.
	 */
	public static CompositeType getThreadInfoCompositeType() {
		if (threadInfoType != null) {
			return threadInfoType;
		}

		try {
			String[] itemNames = new String[] { ThreadMonitorMBean.THREAD_ID,
					ThreadMonitorMBean.THREAD_NAME, ThreadMonitorMBean.THREAD_STATE };
			String[] itemDescriptions = itemNames;

			@SuppressWarnings("rawtypes")
			OpenType[] itemTypes = new OpenType[] { SimpleType.LONG, SimpleType.STRING,
					SimpleType.STRING };

			threadInfoType = new CompositeType(ThreadMonitorMBean.THREAD_INFO,
					ThreadMonitorMBean.THREAD_INFO, itemNames, itemDescriptions, itemTypes);
			return threadInfoType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new TabularType for a thread info list.
	 */
	public static TabularType getThreadInfoListType() {
		if (threadInfoListType != null) {
			return threadInfoListType;
		}

		CompositeType rowType = getThreadInfoCompositeType();
		try {
			// Indexed on all three items, so rows with different thread ids never collide.
			Set<String> types = rowType.keySet();
			threadInfoListType = new TabularType(ThreadMonitorMBean.THREAD_INFO_LIST,
					ThreadMonitorMBean.THREAD_INFO_LIST, rowType,
					types.toArray(new String[types.size()]));
			return threadInfoListType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}
}
