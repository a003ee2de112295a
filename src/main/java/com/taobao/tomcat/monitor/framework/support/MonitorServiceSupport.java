/*
 * Holds the monitoring managers and drives their lifecycle. The injecting constructor offers each
 * HK2-provided Manager to addManager, which keeps only non-null managers whose permitAdd agrees.
 * startManagers and stopManagers then walk the set in insertion order, and findManager looks one
 * up by interface.
 */
package com.taobao.tomcat.monitor.framework.support;

import com.taobao.tomcat.monitor.framework.Manager;
import com.taobao.tomcat.monitor.framework.ManagerException;
import com.taobao.tomcat.monitor.framework.MonitorService;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

import org.glassfish.hk2.api.IterableProvider;
import org.jvnet.hk2.annotations.Service;

/**
 * @see MonitorService
 */
@Service
public class MonitorServiceSupport implements MonitorService {

    /**
     * A LinkedHashSet keeps managers in the order they were added and ignores a manager that is
     * already present, so start, stop and lookup follow injection order.
     */
    private Set<Manager> managers = new LinkedHashSet<Manager>();
    
    public MonitorServiceSupport() {
    }
    
    @Inject
    public MonitorServiceSupport(IterableProvider<Manager> injectedManagers) {
        // With no provider, the service starts with an empty set.
        if (injectedManagers == null) {
            return;
        }
        for (Manager manager: injectedManagers) {
            boolean success = addManager(manager);
            LoggerProvider.LOGGER.info(getLoggerContext(), manager + (success ? " added": " failed to add"));
        }
    }

    @Override
    public boolean addManager(Manager manager) {
        // permitAdd is asked on every add, so a manager can refuse itself, as
        // MonitorModuleManagerSupport does in eagleeye-only mode.
        if (manager != null && manager.permitAdd()) {
            managers.add(manager);
            return true;
        }
        return false;
    }

    @Override
    public void startManagers() {
        for (Manager manager : managers) {
            try {
                long start = System.currentTimeMillis();
                manager.start();
                LoggerProvider.LOGGER.info(getLoggerContext(), manager + " started in " + (System.currentTimeMillis() - start) + " ms.");
            } catch (ManagerException ex) {
                LoggerProvider.LOGGER.error("MonitorService", "Manager: " + manager + " failed to start.", ex);
                // The first failure ends the loop, so managers after the failing one are never
                // started.
                break;
            } catch (Exception ex) {
                LoggerProvider.LOGGER.error("MonitorService", "Manager: " + manager + " failed to start.", ex);
                break;
            }
        }
    }

    @Override
    public void stopManagers() {
        for (Manager manager : managers) {
            try {
                manager.stop();
                LoggerProvider.LOGGER.info(getLoggerContext(), manager + " stopped");
            } catch (ManagerException ex) {
                // Unlike start, a failed stop is logged and the loop continues, so every manager
                // gets a stop attempt.
                LoggerProvider.LOGGER.error("MonitorService", "Manager: " + manager + " failed to stop.", ex);
            } catch (Exception ex) {
                LoggerProvider.LOGGER.error("MonitorService", "Manager: " + manager + " failed to stop.", ex);
            }
        }
    }

    @Override
    public Set<Manager> listManagers() {
        // This returns the live set itself, so a caller's changes affect later start, stop and
        // lookup.
        return managers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Manager> T findManager(Class<T> interfaceClazz) {
        // Only interface types are accepted; a concrete class returns null even if a manager is of
        // that class.
        if (interfaceClazz == null || !interfaceClazz.isInterface()) {
            return null;
        }
        for (Manager manager: managers) {
            // When several managers implement the interface, the first one in insertion order
            // wins.
            if (interfaceClazz.isInstance(manager)) {
                return (T) manager;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "MonitorService";
    }

    private String getLoggerContext() {
        return toString();
    }

}
