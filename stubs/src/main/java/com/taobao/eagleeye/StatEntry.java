/*
 * Stand-in for the entry a com.taobao.eagleeye.StatLogger hands out for one key.
 */
package com.taobao.eagleeye;

public class StatEntry {

    private final StatLogger logger;

    private final String[] keys;

    StatEntry(StatLogger logger, String[] keys) {
        this.logger = logger;
        this.keys = keys;
    }

    public void arraySet(long[] values) {
        logger.record(keys, values);
    }
}
