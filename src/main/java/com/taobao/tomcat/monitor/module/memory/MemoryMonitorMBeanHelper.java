/*
 * Builds and caches the JMX open types that describe memory usage and memory pools, and wraps
 * caller-supplied maps into composite data of those types. The item names come from the key
 * constants of MemoryMonitorMBean, so a map handed to getMemoryUsage or getMemoryPool must use
 * exactly those keys with matching value types. getMemoryPoolsType builds its table type from the
 * pool row type, so the table and its rows share one cached CompositeType. Each type is built on
 * first request and then returned from a static field, and every OpenDataException is rethrown as
 * an unchecked RuntimeException.
 */
package com.taobao.tomcat.monitor.module.memory;

import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class MemoryMonitorMBeanHelper {

	/**
	 * Filled on the first call to getMemoryPoolType and reused as the row type of memoryPoolsType.
	 */
	private static CompositeType memoryPoolType;

	private static TabularType memoryPoolsType;

	private static CompositeType memoryUsageType;

	/**
	 * Create a new composite data of {@link java.lang.management.MemoryUsage MemoryUsage}.
	 */
	public static CompositeData getMemoryUsage(Map<String, Object> items) {
		try {
			// The map must hold exactly the five items init, used, committed, max and
			// used_percentage, the first four as Long and the last as String; a missing, extra or
			// wrongly typed entry makes the constructor throw OpenDataException, which surfaces
			// here as RuntimeException.
			return new CompositeDataSupport(getMemoryUsageType(), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Get the composite type of {@link java.lang.management.MemoryUsage MemoryUsage}
	 */
	public static CompositeType getMemoryUsageType() {
		if (memoryUsageType != null) {
			return memoryUsageType;
		}

		try {
			String[] itemNames = new String[] {
					MemoryMonitorMBean.MEMORY_POOL_INIT,
					MemoryMonitorMBean.MEMORY_POOL_USED,
					MemoryMonitorMBean.MEMORY_POOL_COMMITTED,
					MemoryMonitorMBean.MEMORY_POOL_MAX,
					MemoryMonitorMBean.MEMORY_POOL_USED_PERCENTAGE };

			// Descriptions reuse the item names, so each item's description is its own key.
			String[] itemDescriptions = itemNames;

			// Types pair with itemNames by position: four Long values, then the percentage carried
			// as a String rather than a number.
			@SuppressWarnings("rawtypes")
			OpenType[] itemTypes = new OpenType[] { SimpleType.LONG,
					SimpleType.LONG, SimpleType.LONG, SimpleType.LONG,
					SimpleType.STRING };

			memoryUsageType = new CompositeType(MemoryMonitorMBean.MEMORY_USAGE,
					MemoryMonitorMBean.MEMORY_USAGE, itemNames, itemDescriptions, itemTypes);
			return memoryUsageType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new composite data of {@link java.lang.management.MemoryPoolMXBean MemoryPoolMXBean}.
	 */
	public static CompositeData getMemoryPool(Map<String, Object> items) {
		try {
			return new CompositeDataSupport(getMemoryPoolType(), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new composite type of {@link java.lang.management.MemoryPoolMXBean MemoryPoolMXBean}.
	 */
	public static CompositeType getMemoryPoolType() {
		if (memoryPoolType != null) {
			return memoryPoolType;
		}

		try {
			String[] itemNames = new String[] { MemoryMonitorMBean.MEMORY_POOL_NAME,
					MemoryMonitorMBean.MEMORY_POOL_TYPE, MemoryMonitorMBean.MEMORY_POOL_INIT,
					MemoryMonitorMBean.MEMORY_POOL_USED, MemoryMonitorMBean.MEMORY_POOL_COMMITTED,
					MemoryMonitorMBean.MEMORY_POOL_MAX, MemoryMonitorMBean.MEMORY_POOL_USED_PERCENTAGE };

			String[] itemDescriptions = itemNames;

			// Pairs with itemNames by position: name and type are Strings, followed by the same
			// four Longs and String percentage as the usage type.
			@SuppressWarnings("rawtypes")
			OpenType[] itemTypes = new OpenType[] { SimpleType.STRING, SimpleType.STRING,
					SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG,
					SimpleType.STRING };

			memoryPoolType = new CompositeType(
					MemoryMonitorMBean.MEMORY_POOL, MemoryMonitorMBean.MEMORY_POOL,
					itemNames, itemDescriptions, itemTypes);
			return memoryPoolType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create a new TabularType for a list of {@link java.lang.management.MemoryPoolMXBean MemoryPoolMXBean}.
	 */
	public static TabularType getMemoryPoolsType() {
		if (memoryPoolsType != null) {
			return memoryPoolsType;
		}

		CompositeType rowType = getMemoryPoolType();
		try {
			// The index is every item of the row, so two pools form distinct rows unless all seven
			// values are equal, and only a fully identical row is rejected as a duplicate key.
			Set<String> types = rowType.keySet();
			memoryPoolsType = new TabularType(
					MemoryMonitorMBean.MEMORY_POOL_LIST, MemoryMonitorMBean.MEMORY_POOL_LIST,
					rowType, types.toArray(new String[types.size()]));
			return memoryPoolsType;
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		}
	}
}
