/*
 * Stand-in for com.alibaba.metrics.MetricManager: keeps the registered gauges by group, and lists
 * their current values while metrics are enabled.
 */
package com.alibaba.metrics;

import java.util.Map;
import java.util.TreeMap;

public class MetricManager {

    private static final Map<String, Map<MetricName, Gauge<?>>> GROUPS = new TreeMap<String, Map<MetricName, Gauge<?>>>();

    private static volatile boolean enabled = true;

    private static final IMetricManager MANAGER = new IMetricManager() {
        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean value) {
            enabled = value;
        }
    };

    public static IMetricManager getIMetricManager() {
        return MANAGER;
    }

    public static synchronized void register(String group, MetricName name, Gauge<?> gauge) {
        Map<MetricName, Gauge<?>> metrics = GROUPS.get(group);
        if (metrics == null) {
            metrics = new TreeMap<MetricName, Gauge<?>>(new java.util.Comparator<MetricName>() {
                @Override
                public int compare(MetricName a, MetricName b) {
                    return a.toString().compareTo(b.toString());
                }
            });
            GROUPS.put(group, metrics);
        }
        metrics.put(name, gauge);
    }

    /** Group name to metric name to value; empty while metrics are disabled. */
    public static synchronized Map<String, Map<String, Object>> listMetrics() {
        Map<String, Map<String, Object>> result = new TreeMap<String, Map<String, Object>>();
        if (!enabled) {
            return result;
        }
        for (Map.Entry<String, Map<MetricName, Gauge<?>>> group : GROUPS.entrySet()) {
            Map<String, Object> values = new TreeMap<String, Object>();
            for (Map.Entry<MetricName, Gauge<?>> metric : group.getValue().entrySet()) {
                values.put(metric.getKey().toString(), metric.getValue().getValue());
            }
            result.put(group.getKey(), values);
        }
        return result;
    }
}
