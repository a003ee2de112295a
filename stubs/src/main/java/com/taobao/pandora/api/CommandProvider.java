/*
 * Stand-in for com.taobao.pandora.api.CommandProvider of the com.taobao.pandora plug-in container,
 * which cannot be had: a module's provider of qos commands; its public methods that take and
 * return strings are its commands.
 */
package com.taobao.pandora.api;

public interface CommandProvider {
}
