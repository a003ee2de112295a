/*
 * Stand-in for com.alibaba.middleware.health.HealthIndicatorRegistry: indicators registered under
 * a register name and a health name, run one at a time or all together. A non-empty callback wraps
 * the answer in a CallbackHealth.
 */
package com.alibaba.middleware.health;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class HealthIndicatorRegistry {

    private static final Map<String, Map<String, AbstractHealthIndicator>> REGISTERS =
            new LinkedHashMap<String, Map<String, AbstractHealthIndicator>>();

    public static synchronized void register(String registerName, String healthName, AbstractHealthIndicator indicator) {
        Map<String, AbstractHealthIndicator> indicators = REGISTERS.get(registerName);
        if (indicators == null) {
            indicators = new LinkedHashMap<String, AbstractHealthIndicator>();
            REGISTERS.put(registerName, indicators);
        }
        indicators.put(healthName, indicator);
    }

    /** A null register name looks the health name up in every register. */
    public static synchronized Serializable runHealthIndicator(String registerName, String healthName, String callback) {
        for (Map.Entry<String, Map<String, AbstractHealthIndicator>> register : REGISTERS.entrySet()) {
            AbstractHealthIndicator indicator = register.getValue().get(healthName);
            if (indicator != null && (registerName == null || registerName.equals(register.getKey()))) {
                return wrap(indicator.health(), callback);
            }
        }
        return wrap(new Health.Builder().withDetail("error", "no health indicator " + healthName).build(), callback);
    }

    /**
     * Runs the indicators of one register, or of all when registerName is null, and of one health
     * name when it is given; the worst status is the composite's, each result a detail.
     */
    public static synchronized Serializable runHealthIndicatorComposite(String registerName, String healthName,
            String callback) {
        Health.Builder composite = new Health.Builder();
        Status.Code worst = Status.Code.UNKNOWN;
        for (Map.Entry<String, Map<String, AbstractHealthIndicator>> register : REGISTERS.entrySet()) {
            if (registerName != null && !registerName.equals(register.getKey())) {
                continue;
            }
            for (Map.Entry<String, AbstractHealthIndicator> indicator : register.getValue().entrySet()) {
                if (healthName != null && !healthName.equals(indicator.getKey())) {
                    continue;
                }
                Health health = indicator.getValue().health();
                if (health.getStatus().getCode().ordinal() < worst.ordinal()) {
                    worst = health.getStatus().getCode();
                }
                composite.withDetail(indicator.getKey(), health);
            }
        }
        return wrap(composite.status(worst).build(), callback);
    }

    private static Serializable wrap(Health health, String callback) {
        return callback == null || callback.isEmpty() ? health : new CallbackHealth(health, callback);
    }
}
