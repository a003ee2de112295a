/*
 * Stand-in for com.taobao.eagleeye.StatLogger: each stat written is one line of its file, and the
 * latest values of each key are kept in memory.
 */
package com.taobao.eagleeye;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatLogger {

    private final String loggerName;

    private final Map<String, long[]> stats = new LinkedHashMap<String, long[]>();

    private long time;

    StatLogger(String loggerName) {
        this.loggerName = loggerName;
    }

    public StatEntry stat(String... keys) {
        return new StatEntry(this, keys);
    }

    synchronized void record(String[] keys, long[] values) {
        StringBuilder key = new StringBuilder();
        for (String k : keys) {
            key.append(key.length() == 0 ? "" : "|").append(k);
        }
        time = System.currentTimeMillis();
        stats.put(key.toString(), values.clone());
        String line = key + "|" + Arrays.toString(values).replaceAll("[\\[\\] ]", "");
        EagleEye.append(loggerName + "-stat.log", line);
    }

    public String getLoggerName() {
        return loggerName;
    }

    /** Key (its parts joined by '|') to the latest values. */
    public synchronized Map<String, long[]> getStats() {
        return new LinkedHashMap<String, long[]>(stats);
    }

    /** When the latest stat was written, 0 before any. */
    public synchronized long getTime() {
        return time;
    }
}
