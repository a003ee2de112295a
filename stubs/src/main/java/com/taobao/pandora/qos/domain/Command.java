/*
 * Stand-in for com.taobao.pandora.qos.domain.Command of the com.taobao.pandora plug-in container,
 * which cannot be had: a command of a module's command provider, with its arguments.
 */
package com.taobao.pandora.qos.domain;

public class Command {

    private String group;

    private String name;

    private String[] args = new String[0];

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }
}
