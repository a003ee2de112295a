/*
 * Stand-in for com.taobao.pandora.qos.service.CommandExecutor of the com.taobao.pandora plug-in
 * container, which cannot be had: runs a command and answers its text.
 */
package com.taobao.pandora.qos.service;

import com.taobao.pandora.qos.domain.Command;

public interface CommandExecutor {

    String execute(Command command);
}
