/*
 * Converts one MemoryUsage snapshot from bytes into the requested unit and adds a used percentage
 * as text. The constructor does all the work once. Afterwards the fields are only read through
 * getters, and outputFields fixes the column order for plain text.
 */
package com.taobao.tomcat.monitor.rest.memory;

import java.lang.management.MemoryUsage;

/**
 * A memory usage in the asked unit; an undefined size stays -1.
 */
public class MemoryUsageInfo {

    /** Column order for plain-text output. */
    public static final String[] outputFields = {"type", "init", "used", "committed", "max", "usedPercentage"};

    private String type;

    private long init;

    private long used;

    private long committed;

    private long max;

    private String usedPercentage;

    public MemoryUsageInfo(MemoryUsage usage, String type, Unit unit) {
        this.type = type;
        this.init = inUnit(usage.getInit(), unit);
        this.used = inUnit(usage.getUsed(), unit);
        this.committed = inUnit(usage.getCommitted(), unit);
        this.max = inUnit(usage.getMax(), unit);
        // of max when the pool has one, else of what is committed
        long whole = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
        // Computed from the raw bytes, not the converted fields. Used 256 MiB of a 1024 MiB max
        // gives "25.00%". When max is undefined (-1) and committed is 0, whole is 0 and the text
        // is "N/A".
        this.usedPercentage = whole > 0 ? String.format("%.2f%%", usage.getUsed() * 100.0 / whole) : "N/A";
    }

    /**
     * Divides by unit.getFrag() with integer division, so a getFrag() of 1024 turns 3000 into 2. A
     * negative size, which MemoryUsage reports as -1 when undefined, is passed through unchanged.
     */
    private static long inUnit(long bytes, Unit unit) {
        return bytes < 0 ? bytes : bytes / unit.getFrag();
    }

    public String getType() {
        return type;
    }

    public long getInit() {
        return init;
    }

    public long getUsed() {
        return used;
    }

    public long getCommitted() {
        return committed;
    }

    public long getMax() {
        return max;
    }

    public String getUsedPercentage() {
        return usedPercentage;
    }
}
