/*
 * Stand-in for com.alibaba.metrics.MetricLevel: how important a metric is.
 */
package com.alibaba.metrics;

public enum MetricLevel {
    TRIVIAL, MINOR, NORMAL, MAJOR, CRITICAL
}
