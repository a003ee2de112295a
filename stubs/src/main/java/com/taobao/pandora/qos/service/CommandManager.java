/*
 * Stand-in for com.taobao.pandora.qos.service.CommandManager of the com.taobao.pandora plug-in
 * container, which cannot be had: the command providers by module.
 */
package com.taobao.pandora.qos.service;

import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.qos.domain.CommandInvoker;

import java.util.List;

public interface CommandManager {

    /** null when the module has no command provider */
    CommandProvider findCommandProvider(String group);

    List<CommandInvoker> findCommandInvokerList(String group);
}
