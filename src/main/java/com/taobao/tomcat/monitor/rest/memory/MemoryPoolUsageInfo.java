package com.taobao.tomcat.monitor.rest.memory;

import java.lang.management.MemoryPoolMXBean;

/**
 * The usage of one memory pool, typed HEAP or NON_HEAP.
 */
public class MemoryPoolUsageInfo extends MemoryUsageInfo {

    /** Column order for plain-text output. */
    public static final String[] outputFields = {"name", "type", "init", "used", "committed", "max",
            "usedPercentage"};

    private String name;

    public MemoryPoolUsageInfo(MemoryPoolMXBean pool, Unit unit) {
        // The type is the enum constant's name, "HEAP" or "NON_HEAP". Usage is read once, so all
        // sizes come from one snapshot.
        super(pool.getUsage(), pool.getType().name(), unit);
        this.name = pool.getName();
    }

    public String getName() {
        return name;
    }
}
