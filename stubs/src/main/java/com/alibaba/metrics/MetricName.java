/*
 * Stand-in for com.alibaba.metrics.MetricName: a metric key with tags, shown as key{tag=value}.
 */
package com.alibaba.metrics;

import java.util.Map;
import java.util.TreeMap;

public class MetricName {

    private final String key;

    private final Map<String, String> tags;

    private MetricName(String key, Map<String, String> tags) {
        this.key = key;
        this.tags = tags;
    }

    public static MetricName build(String key) {
        return new MetricName(key, new TreeMap<String, String>());
    }

    public MetricName tagged(String tagKey, String tagValue) {
        Map<String, String> newTags = new TreeMap<String, String>(tags);
        newTags.put(tagKey, tagValue);
        return new MetricName(key, newTags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricName && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return tags.isEmpty() ? key : key + tags;
    }
}
