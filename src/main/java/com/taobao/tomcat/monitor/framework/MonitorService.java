package com.taobao.tomcat.monitor.framework;

import java.util.Set;

import org.jvnet.hk2.annotations.Contract;

/**
 * Holds the managers of the monitor and starts and stops them together.
 */
@Contract
public interface MonitorService {

    boolean addManager(Manager manager);

    void startManagers();

    void stopManagers();

    /**
     * Returned as a set, so each manager appears at most once.
     */
    Set<Manager> listManagers();

    <T extends Manager> T findManager(Class<T> interfaceClazz);
}
