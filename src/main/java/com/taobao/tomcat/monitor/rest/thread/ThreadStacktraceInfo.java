package com.taobao.tomcat.monitor.rest.thread;

/**
 * A thread's id and its stack trace as text.
 */
public class ThreadStacktraceInfo {

    private long id;

    private String stacktrace;

    /**
     * Fixed once built; the stack is kept as the text it is given.
     */
    public ThreadStacktraceInfo(long id, String stacktrace) {
        this.id = id;
        this.stacktrace = stacktrace;
    }

    public long getId() {
        return id;
    }

    public String getStacktrace() {
        return stacktrace;
    }
}
