/*
 * Base for the class loader resources: holds the injected ClassLoaderMonitor, rejects a request
 * with a logged error and NotFoundException when injection left it null, and logs under the
 * subclass's simple class name.
 */
package com.taobao.tomcat.monitor.rest.classloader;

import com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

public abstract class ClassLoaderResourceSupport {
	protected @Inject ClassLoaderMonitor classLoaderMonitor;

	protected void checkIfMBeanPresent() {
		if (this.classLoaderMonitor == null) {
			error("classLoaderMonitor is not correctly injected.");
			throw new NotFoundException();
		}
	}

	/*
	 * Logger context of this resource: its simple class name
	 */
	protected String getLoggerContext() {
		return this.getClass().getSimpleName();
	}

	/*
	 * print error message to server logs
	 */
	protected void error(String message) {
		LoggerProvider.LOGGER.error(this.getLoggerContext(), message);
	}
}
