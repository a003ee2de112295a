package com.taobao.tomcat.monitor.rest.connector;

/**
 * A request still being processed after longer than the threshold, and the worker thread serving
 * it.
 */
public class SlowConnectionInfo {

    /**
     * Part of the key a slow request is recorded under, together with the name and the start
     * second.
     */
    private String connector;

    private String name;

    private String method;

    private String uri;

    private String remoteAddr;

    /**
     * Reckoned from the processing time. For example, a sample taken at 4500 with 3500 ms of
     * processing gives 1000.
     */
    private long startTime;

    /**
     * Grows with each sample while the request runs.
     */
    private long processingTime;

    private long threadId;

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    /** the request processor serving it */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    /** epoch milliseconds */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** milliseconds since the request started */
    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    /** -1 when no live thread bears the worker's name */
    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
