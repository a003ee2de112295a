/*
 * Holds one connector's thread pool figures for reporting: how many threads the pool has, how many
 * are busy, and its minimum and maximum size. outputFields gives the order of the plain-text
 * columns.
 */
package com.taobao.tomcat.monitor.rest.connector;

/**
 * The thread pool of one connector.
 */
public class ConnectorThreadInfo {

    /** Column order for plain-text output. */
    public static final String[] outputFields = {"name", "threadCount", "threadBusy", "minPoolSize", "maxPoolSize"};

    /**
     * The connector's name, which ConnectorMonitorMBeanImpl uses as the key of that connector's
     * row.
     */
    private String name;

    private int threadBusy;

    private int threadCount;

    /**
     * minPoolSize and maxPoolSize are the pool's bounds, while threadCount is how many threads the
     * pool has now.
     */
    private int minPoolSize;

    private int maxPoolSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getThreadBusy() {
        return threadBusy;
    }

    public void setThreadBusy(int threadBusy) {
        this.threadBusy = threadBusy;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }
}
