/*
 * Stand-in for com.taobao.diamond.manager.ManagerListenerAdapter: told each new content of the
 * config it listens to.
 */
package com.taobao.diamond.manager;

public abstract class ManagerListenerAdapter {

    public abstract void receiveConfigInfo(String configInfo);
}
