package com.taobao.tomcat.monitor.framework;

import com.taobao.tomcat.monitor.framework.domain.MonitorModuleFacade;

import org.jvnet.hk2.annotations.Contract;

/**
 * Registry of the monitor modules, found by the name of their @MonitorModule.
 */
@Contract
public interface MonitorModuleManager extends Manager {

    void addMonitorModule(Object module);

    MonitorModuleFacade findMonitorModule(String moduleName);

    MonitorModuleFacade[] findMonitorModules();
}
