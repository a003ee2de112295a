/*
 * Stand-in for com.alibaba.middleware.health.CallbackHealth: a health answer that the caller asked
 * to have wrapped in a JavaScript callback.
 */
package com.alibaba.middleware.health;

import java.io.Serializable;

public class CallbackHealth implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Health health;

    private final String function;

    public CallbackHealth(Health health, String function) {
        this.health = health;
        this.function = function;
    }

    public Health getHealth() {
        return health;
    }

    public String getFunction() {
        return function;
    }
}
