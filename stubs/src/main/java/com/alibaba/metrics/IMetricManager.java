/*
 * Stand-in for com.alibaba.metrics.IMetricManager: the switch of the metrics stand-in.
 */
package com.alibaba.metrics;

public interface IMetricManager {

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
