package com.taobao.tomcat.monitor.module.memory;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.jvnet.hk2.annotations.Contract;

/**
 * The memory of the JVM.
 */
@Contract
public interface MemoryMonitor {

    MemoryUsage getHeapMemoryUsage();

    MemoryUsage getNonHeapMemoryUsage();

    /**
     * Returns every pool the JVM reports, heap and non-heap together.
     */
    List<MemoryPoolMXBean> getMemoryPools();

    /**
     * @return null where the JVM has no buffer pool beans
     */
    List<BufferPoolMXBean> getBufferPoolMXBeans();
}
