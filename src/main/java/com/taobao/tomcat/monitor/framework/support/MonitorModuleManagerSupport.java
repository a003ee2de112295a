/*
 * Keeps a registry of monitor modules keyed by module name. The injecting constructor takes every
 * service matching the MonitorModuleAnnotation qualifier from the HK2 locator and wraps each in a
 * MonitorModuleFacade, and lookups then read that map. permitAdd lets the owning service refuse
 * this manager when MonitorMode.isEagleeyeOnly() is true; start and stop do nothing.
 */
package com.taobao.tomcat.monitor.framework.support;

import com.taobao.tomcat.monitor.framework.ManagerException;
import com.taobao.tomcat.monitor.framework.MonitorModuleManager;
import com.taobao.tomcat.monitor.framework.annotation.MonitorModuleAnnotation;
import com.taobao.tomcat.monitor.framework.domain.MonitorModuleFacade;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * <p>
 * Monitor module MBean registry.<br>
 * Won't be added while only eagleeye running.
 * </p>
 */
@Service
public class MonitorModuleManagerSupport implements MonitorModuleManager {

    /**
     * Starts as the shared empty map so lookups work before anything is registered; the first add
     * swaps in a HashMap.
     */
    private Map<String, MonitorModuleFacade> modules = Collections.emptyMap();

    public MonitorModuleManagerSupport() {
        
    }
    
    @Inject
    public MonitorModuleManagerSupport(ServiceLocator serviceLocator) {
        // A module class without @MonitorModule, or with a blank value, makes the facade throw
        // IllegalArgumentException, and that exception escapes this constructor.
        List<Object> modules = serviceLocator.getAllServices(new MonitorModuleAnnotation());
        for (Object module: modules) {
            addMonitorModule(module);
        }
    }
    
    @Override
    public boolean permitAdd() {
        if (MonitorMode.isEagleeyeOnly()) {
            LoggerProvider.LOGGER.info(getLoggerContext(), "tomcat's version less than 7.0.56, Manager: " + this + " won't be added.");
            return false;
        }
        return true;
    }
    
    @Override
    public void start() throws ManagerException {
    }

    @Override
    public void stop() throws ManagerException {
    }

    @Override
    public String toString() {
        return "MonitorModuleManager";
    }

    
    @Override
    public void addMonitorModule(Object module) {
        if (module == null) {
            return;
        }
        // This compares identity with the shared empty map, which rejects put, so the map must be
        // replaced before the first insert.
        if (this.modules == null || this.modules == Collections.<String, MonitorModuleFacade>emptyMap()) {
            this.modules = new HashMap<String, MonitorModuleFacade>();
        }
        MonitorModuleFacade mmf = new MonitorModuleFacade(module);
        // A later module with the same name replaces the earlier facade.
        modules.put(mmf.getModuleName(), mmf);
        LoggerProvider.LOGGER.info(getLoggerContext(), mmf.getModuleName() + " registered");
    }

    @Override
    public MonitorModuleFacade findMonitorModule(String moduleName) {
        return modules.get(moduleName);
    }

    @Override
    public MonitorModuleFacade[] findMonitorModules() {
        Collection<MonitorModuleFacade> monitorModuleFacades = modules.values();
        // Order follows HashMap iteration rather than registration order; with nothing registered
        // the result is an empty array.
        return monitorModuleFacades.toArray(new MonitorModuleFacade[modules.size()]);
    }

    private String getLoggerContext() {
        return toString();
    }
}
