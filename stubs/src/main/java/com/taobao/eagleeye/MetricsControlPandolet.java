/*
 * Stand-in for the MetricsControl pandolet of the eagleeye-core module, which cannot be had: keeps
 * the reporter settings it is sent, and shows them.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.Map;
import java.util.TreeMap;

public class MetricsControlPandolet extends PandoletSupport {

    private final Map<String, Object> settings = new TreeMap<String, Object>();

    @Service(description = "switch the file reporter")
    public synchronized boolean setEnableMetricsFileReporter(@Parameter(name = "enable") boolean enable) {
        settings.put("fileReporter", enable);
        return true;
    }

    @Service(description = "switch the bin reporter")
    public synchronized boolean setEnableBinReporter(@Parameter(name = "enable") boolean enable) {
        settings.put("binReporter", enable);
        return true;
    }

    @Service(description = "the file reporter's interval in seconds")
    public synchronized boolean rescheduleFileReporter(@Parameter(name = "interval") int interval) {
        settings.put("fileReporterInterval", interval);
        return true;
    }

    @Service(description = "the bin reporter's interval in seconds")
    public synchronized boolean rescheduleBinReporter(@Parameter(name = "interval") int interval) {
        settings.put("binReporterInterval", interval);
        return true;
    }

    @Service(description = "the least level of the metrics collected")
    public synchronized boolean setCollectLevel(@Parameter(name = "level") String level) {
        settings.put("collectLevel", level);
        return true;
    }

    @Service(description = "switch the advanced report")
    public synchronized boolean setAdvancedMetricsReport(@Parameter(name = "enable") boolean enable) {
        settings.put("advancedMetricsReport", enable);
        return true;
    }

    @Service(description = "the settings sent so far")
    public synchronized Map<String, Object> getSettings() {
        return new TreeMap<String, Object>(settings);
    }

    @Override
    public String getName() {
        return "MetricsControl";
    }
}
