/*
 * Stand-in for com.taobao.pandora.api.domain.Module of the com.taobao.pandora plug-in container,
 * which cannot be had: a module deployed in the container.
 */
package com.taobao.pandora.api.domain;

public class Module {

    public enum ModuleState {
        RESOLVED, STARTED, STOPPED
    }

    private final String name;

    private final String version;

    private final int priority;

    private final long deployTime;

    private final ModuleState moduleState;

    public Module(String name, String version, int priority, long deployTime, ModuleState moduleState) {
        this.name = name;
        this.version = version;
        this.priority = priority;
        this.deployTime = deployTime;
        this.moduleState = moduleState;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getPriority() {
        return priority;
    }

    public long getDeployTime() {
        return deployTime;
    }

    public ModuleState getModuleState() {
        return moduleState;
    }
}
