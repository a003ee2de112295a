/*
 * Plain holder for one connector's counters, copied from its GlobalRequestProcessor MBean; it has
 * only getters and setters. Processing time and request count are running totals, which is why
 * callers take the difference between two readings to get rates and averages. outputFields names
 * the columns of the plain-text output, in order.
 */
package com.taobao.tomcat.monitor.rest.connector;

/**
 * The counters of one connector, as its GlobalRequestProcessor reports them.
 */
public class ConnectorGlobalStats {

    /** Column order for plain-text output. */
    public static final String[] outputFields = {"name", "requestCount", "errorCount", "processingTime",
            "maxTime", "maxStartTime", "bytesReceived", "bytesSent"};

    /**
     * Protected, unlike the other fields, so a subclass can reach it directly.
     */
    protected String name;

    private long bytesReceived;

    private long bytesSent;

    /**
     * An int, unlike the byte and time counters, which are long.
     */
    private int errorCount;

    /**
     * The longest single request; getMaxStartTime gives when that request started.
     */
    private long maxTime;

    private long maxStartTime;

    /**
     * A running total over all requests, so the difference between two readings divided by the
     * difference in requestCount gives the mean per request.
     */
    private long processingTime;

    private int requestCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    /** start of the longest request, in epoch milliseconds */
    public long getMaxStartTime() {
        return maxStartTime;
    }

    public void setMaxStartTime(long maxStartTime) {
        this.maxStartTime = maxStartTime;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }
}
