package com.taobao.tomcat.monitor.module.memory;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Contract;

/**
 * Contract of the memory monitor; composite items are keyed by the MEMORY_POOL_* names below.
 */
@Contract
public interface MemoryMonitorMBean {

	/**
	 * The composite type name for a MemoryUsage.
	 */
	static final String MEMORY_USAGE = "MEMORY_USAGE";

	/**
	 * The composite type name for a MemoryPool.
	 */
	static final String MEMORY_POOL = "MEMORY_POOL";

	/**
	 * The tabular type name for a list of MemoryPool.
	 */
	static final String MEMORY_POOL_LIST = "MEMORY_POOL_LIST";

	/**
	 * Keys of a MEMORY_POOL composite data.
	 */
	static final String MEMORY_POOL_NAME = "name";
	/**
	 * The usage composite reuses these keys minus name and type, so renaming one changes both
	 * composite types.
	 */
	static final String MEMORY_POOL_TYPE = "type";
	static final String MEMORY_POOL_INIT = "init";
	static final String MEMORY_POOL_USED = "used";
	static final String MEMORY_POOL_COMMITTED = "committed";
	static final String MEMORY_POOL_MAX = "max";
	/**
	 * Carried as a STRING item in both composite types, not as a number.
	 */
	static final String MEMORY_POOL_USED_PERCENTAGE = "used_percentage";

	/**
	 * Returns the heap memory usage information.
	 */
	CompositeData getHeapMemoryUsage();

	/**
	 * Returns the non-heap memory usage information.
	 */
	CompositeData getNonHeapMemoryUsage();

	/**
	 * Returns the list (tabular data) of {@link java.lang.management.MemoryPoolMXBean
	 * MemoryPoolMXBean}.
	 */
	TabularData getMemoryPools();
}
