/*
 * Stand-in for com.alibaba.middleware.health.AbstractHealthIndicator: runs the check, and reports
 * DOWN with the error when the check throws.
 */
package com.alibaba.middleware.health;

public abstract class AbstractHealthIndicator {

    public Health health() {
        Health.Builder builder = new Health.Builder();
        try {
            doHealthCheck(builder);
        } catch (Exception e) {
            builder.down(e);
        }
        return builder.build();
    }

    protected abstract void doHealthCheck(Health.Builder builder) throws Exception;
}
