/*
 * Reads heap, non-heap, memory pool and buffer pool figures straight from the JVM's platform
 * MXBeans on every call, and keeps no state of its own. The @MonitorModule qualifier lets the
 * module registry find it by the name MemoryMonitor.
 */
package com.taobao.tomcat.monitor.module.memory;

import com.taobao.tomcat.monitor.framework.annotation.MonitorModule;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.jvnet.hk2.annotations.Service;

/**
 * Reads the platform memory beans.
 */
@Service
@MonitorModule("MemoryMonitor")
public class MemoryMonitorImpl implements MemoryMonitor {

    @Override
    public MemoryUsage getHeapMemoryUsage() {
        // The MemoryUsage returned is a snapshot taken at this call; call again for fresh figures.
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    @Override
    public MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    @Override
    public List<MemoryPoolMXBean> getMemoryPools() {
        // The pool beans read their usage when asked, so figures reflect the moment the caller
        // queries each pool.
        return ManagementFactory.getMemoryPoolMXBeans();
    }

    @Override
    public List<BufferPoolMXBean> getBufferPoolMXBeans() {
        return ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    }
}
