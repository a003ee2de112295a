/*
 * String codes for health states, as implicitly public static constants.
 */
package com.taobao.tomcat.monitor.health;

public interface HealthStatus {

    String UP = "UP";
    String DOWN = "DOWN";
    String OUT_OF_SERVICE = "OUT_OF_SERVICE";
    String UNKNOWN = "UNKNOWN";
}
