/*
 * Stand-in for the status of a com.alibaba.middleware.health.Health.
 */
package com.alibaba.middleware.health;

import java.io.Serializable;

public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    /** In the order a composite takes the worst of: DOWN over OUT_OF_SERVICE over UP over UNKNOWN. */
    public enum Code {
        DOWN, OUT_OF_SERVICE, UP, UNKNOWN
    }

    private final Code code;

    public Status(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
