/*
 * Holds metrics settings as a plain bean: reporter switches, the collect level and deprecated
 * period and poller options. Every field has a default, so a partly filled instance is still
 * usable. toString dumps the whole object as JSON through fastjson, which reads it via the
 * getters.
 */
package com.taobao.tomcat.monitor.metrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.metrics.MetricLevel;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class DiamondMetricsConfig {

    /**
     * A nullable Integer, so null means not set, unlike the primitive flags below.
     */
    @Deprecated
    private Integer globalPeriod;

    @Deprecated
    private Map<MetricLevel, Integer> periods = new HashMap<MetricLevel, Integer>();

    @Deprecated
    private boolean enableEagleeyePoller = false;

    /**
     * File, Opentsdb, metric manager and bin reporting are on by default; the advanced report and
     * the poller are off.
     */
    private boolean enableFileReporter = true;
    private boolean enableOpentsdbReporter = true;
    private boolean enableMetricManager = true;
    private boolean enableBinReporter = true;
    /**
     * Kept as a free string with no check against any level names here.
     */
    private String collectLevel = "COMPACT";
    private boolean advancedMetricsReport = false;

    public Map<MetricLevel, Integer> getPeriods() {
        return periods;
    }

    public void setPeriods(Map<MetricLevel, Integer> periods) {
        this.periods = periods;
    }

    public Integer getGlobalPeriod() {
        return globalPeriod;
    }

    public void setGlobalPeriod(Integer globalPeriod) {
        this.globalPeriod = globalPeriod;
    }

    public boolean isEnableEagleeyePoller() {
        return enableEagleeyePoller;
    }

    public void setEnableEagleeyePoller(boolean enableEagleeyePoller) {
        this.enableEagleeyePoller = enableEagleeyePoller;
    }

    public boolean isEnableFileReporter() {
        return enableFileReporter;
    }

    public void setEnableFileReporter(boolean enableFileReporter) {
        this.enableFileReporter = enableFileReporter;
    }

    public boolean isEnableOpentsdbReporter() {
        return enableOpentsdbReporter;
    }

    public void setEnableOpentsdbReporter(boolean enableOpentsdbReporter) {
        this.enableOpentsdbReporter = enableOpentsdbReporter;
    }

    public boolean isEnableMetricManager() {
        return enableMetricManager;
    }

    public void setEnableMetricManager(boolean enableMetricManager) {
        this.enableMetricManager = enableMetricManager;
    }

    @Override
    public String toString() {
        // fastjson serializes through the public getters, so every field that has one appears in
        // the output, deprecated ones included.
        return JSON.toJSONString(this);
    }

    public String getCollectLevel() {
        return collectLevel;
    }

    public void setCollectLevel(String collectLevel) {
        this.collectLevel = collectLevel;
    }

    public boolean isEnableBinReporter() {
        return enableBinReporter;
    }

    public void setEnableBinReporter(boolean enableBinReporter) {
        this.enableBinReporter = enableBinReporter;
    }

    public boolean isAdvancedMetricsReport() {
        return advancedMetricsReport;
    }

    public void setAdvancedMetricsReport(boolean advancedMetricsReport) {
        this.advancedMetricsReport = advancedMetricsReport;
    }
}
