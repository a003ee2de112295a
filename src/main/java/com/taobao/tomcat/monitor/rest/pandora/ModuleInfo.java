/*
 * A mutable holder for one module's name, version, state, priority and deploy time. It is filled
 * through setters and read back through getters, and every field keeps its Java default of null or
 * 0 until it is set.
 */
package com.taobao.tomcat.monitor.rest.pandora;

/**
 * A module of the container, as the version resource shows it.
 */
public class ModuleInfo {

    private String name;

    private String version;

    private String moduleState;

    private int priority;

    private long deployTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModuleState() {
        return moduleState;
    }

    public void setModuleState(String moduleState) {
        this.moduleState = moduleState;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getDeployTime() {
        return deployTime;
    }

    public void setDeployTime(long deployTime) {
        this.deployTime = deployTime;
    }

    @Override
    public String toString() {
        // Renders as name:version(state), so name "log", version "3" and state "ON" give
        // "log:3(ON)". Unset fields print as the text null.
        return name + ":" + version + "(" + moduleState + ")";
    }
}
