/*
 * A mutable bean describing one thread: its identity, state, scheduling flags and CPU figures. A
 * producer sets them through the setters and a writer reads them through the getters. Each
 * outputFields entry names a property that has a getter here, in the column order used for plain
 * text.
 */
package com.taobao.tomcat.monitor.rest.thread;

/**
 * A live thread, with its share of the CPU time used in the sample interval.
 */
public class ThreadInfo {

    /** Column order for plain-text output. */
    public static final String[] outputFields = {"id", "name", "group", "state", "cpuPercentage", "cpuTime",
            "daemon", "priority", "interrupted"};

    private long id;

    private String name;

    /**
     * The state is kept as free text rather than as Thread.State, so whatever string the producer
     * sets is stored.
     */
    private String state;

    private String group;

    private boolean daemon;

    private int priority;

    private boolean interrupted;

    /**
     * A long holds only whole percents, so any fraction is dropped by whoever computes the value
     * before setting it.
     */
    private long cpuPercentage;

    /**
     * This is preformatted text rather than a number, so sorting or summing CPU time means parsing
     * it back.
     */
    private String cpuTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public long getCpuPercentage() {
        return cpuPercentage;
    }

    public void setCpuPercentage(long cpuPercentage) {
        this.cpuPercentage = cpuPercentage;
    }

    /** cumulative CPU time as h:mm:ss */
    public String getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(String cpuTime) {
        this.cpuTime = cpuTime;
    }
}
