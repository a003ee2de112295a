/*
 * Base class for the connector REST resources, holding the injected ConnectorMonitor. Subclasses
 * call checkPresent before using the monitor; if it is null, checkPresent logs an error and
 * responds 404.
 */
package com.taobao.tomcat.monitor.rest.connector;

import com.taobao.tomcat.monitor.module.connector.ConnectorMonitor;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

/**
 * Connector related REST resource.
 * 
 */
public abstract class ConnectorResourceSupport {

    @Inject
    protected ConnectorMonitor connectorMonitor;

    protected void checkPresent() {
        if (connectorMonitor == null) {
            error("connectorMonitor is not correctly injected.");
            throw new NotFoundException();
        }
    }

    /**
     * The logger context is the simple name of the concrete subclass, such as
     * ConnectorTopResource.
     */
    protected String getLoggerContext() {
        return getClass().getSimpleName();
    }

    protected void error(String message) {
        LoggerProvider.LOGGER.error(getLoggerContext(), message);
    }

}
