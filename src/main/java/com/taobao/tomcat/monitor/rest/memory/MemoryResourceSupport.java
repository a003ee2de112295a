/*
 * Base class for the memory REST resources. It holds the injected MemoryMonitor and turns a
 * missing injection into a logged error followed by a 404 NotFoundException.
 */
package com.taobao.tomcat.monitor.rest.memory;

import com.taobao.tomcat.monitor.module.memory.MemoryMonitor;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

/**
 * abstract class for provide tools and method support.<br>
 * 
 */
public abstract class MemoryResourceSupport {
    @Inject
	protected MemoryMonitor memoryMonitor;
	
	/**
	 * check if MBean is correctly injected.
	 */
    protected void checkIfMBeanPresent() {
        if (memoryMonitor == null) {
            error("MemoryMonitor is not correctly injected.");
            // Callers rely on this throw to stop before dereferencing memoryMonitor.
            throw new NotFoundException();
        }
    }
	
	
	/**
	 * 日志前缀，方便区别不同组件的错误日志.<br>
	 */
	protected String getLoggerContext() {
		// The runtime subclass name, e.g. "MemoryPoolsResource", tags each logged error.
		return getClass().getSimpleName();
	}
	
	protected void error(String msg) {
	    LoggerProvider.LOGGER.error(getLoggerContext(), msg);
	}
}
