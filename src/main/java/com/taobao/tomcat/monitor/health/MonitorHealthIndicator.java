/*
 * Health indicator whose check marks the builder UP unconditionally and never throws.
 */
package com.taobao.tomcat.monitor.health;

import com.alibaba.middleware.health.AbstractHealthIndicator;
import com.alibaba.middleware.health.Health;

public class MonitorHealthIndicator extends AbstractHealthIndicator {

    protected void doHealthCheck(Health.Builder builder) throws Exception {
        builder.up();
    }
}
