/*
 * Stand-in for com.alibaba.metrics.Gauge: a metric whose value is read when it is listed.
 */
package com.alibaba.metrics;

public interface Gauge<T> {

    T getValue();
}
