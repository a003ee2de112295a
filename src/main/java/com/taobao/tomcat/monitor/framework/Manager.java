package com.taobao.tomcat.monitor.framework;

import org.jvnet.hk2.annotations.Contract;

/**
 * A part of the monitor that the monitor service starts and stops.
 */
@Contract
public interface Manager {

    /**
     * Whether the manager may join the monitor service in the current mode.
     */
    boolean permitAdd();

    /**
     * Throws ManagerException when the manager cannot start.
     */
    void start() throws ManagerException;

    void stop() throws ManagerException;
}
