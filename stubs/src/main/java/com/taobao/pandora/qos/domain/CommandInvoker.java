/*
 * Stand-in for com.taobao.pandora.qos.domain.CommandInvoker of the com.taobao.pandora plug-in
 * container, which cannot be had: one command, a public method of a command provider that takes
 * and returns strings.
 */
package com.taobao.pandora.qos.domain;

import com.taobao.pandora.api.CommandProvider;

import java.lang.reflect.Method;

public class CommandInvoker {

    private final CommandProvider provider;

    private final Method method;

    public CommandInvoker(CommandProvider provider, Method method) {
        this.provider = provider;
        this.method = method;
    }

    public String getName() {
        return method.getName();
    }

    public int getArgsLength() {
        return method.getParameterTypes().length;
    }

    public String invoke(String[] args) throws Exception {
        return String.valueOf(method.invoke(provider, (Object[]) args));
    }
}
