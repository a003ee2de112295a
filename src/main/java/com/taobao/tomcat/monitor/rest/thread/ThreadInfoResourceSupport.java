/*
 * Shared base for the thread resources. It supplies the injected ThreadMonitor, a guard that
 * answers 404 when the monitor is missing, and logging tagged with the concrete subclass name.
 */
package com.taobao.tomcat.monitor.rest.thread;

import com.taobao.tomcat.monitor.module.thread.ThreadMonitor;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

public abstract class ThreadInfoResourceSupport {
	protected static final String DEFAULT_INTERVAL = "100";
	
	@Inject
	protected ThreadMonitor threadMonitor;
	
	/**
	 * Subclasses call this before using threadMonitor.
	 */
	protected void checkIfMBeanPresent() {
		if (threadMonitor == null) {
			error("ThreadMonitor is not correctly injected.");
			throw new NotFoundException();
		}
	}
	
	protected String getLoggerContext() {
		return getClass().getSimpleName();
	}
	
	protected void error(String message) {
		LoggerProvider.LOGGER.error(getLoggerContext(), message);
	}
	
	protected void debug(String message) {
		LoggerProvider.LOGGER.debug(getLoggerContext(), message);
	}
}
