/*
 * Stand-in for the qos service of the com.taobao.pandora plug-in container, which cannot be had:
 * each module's command provider, whose public methods that take and return strings are its
 * commands, and their execution.
 */
package com.taobao.pandora.service.qos;

import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.qos.domain.Command;
import com.taobao.pandora.qos.domain.CommandInvoker;
import com.taobao.pandora.qos.service.CommandExecutor;
import com.taobao.pandora.qos.service.CommandManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandContainer implements CommandManager, CommandExecutor {

    private final Map<String, CommandProvider> providers = new ConcurrentHashMap<String, CommandProvider>();

    public void register(String group, CommandProvider provider) {
        providers.put(group, provider);
    }

    @Override
    public CommandProvider findCommandProvider(String group) {
        return providers.get(group);
    }

    @Override
    public List<CommandInvoker> findCommandInvokerList(String group) {
        List<CommandInvoker> invokers = new ArrayList<CommandInvoker>();
        CommandProvider provider = providers.get(group);
        if (provider == null) {
            return invokers;
        }
        for (Method method : provider.getClass().getMethods()) {
            boolean strings = method.getDeclaringClass() != Object.class && method.getReturnType() == String.class;
            for (Class<?> type : method.getParameterTypes()) {
                strings &= type == String.class;
            }
            if (strings) {
                invokers.add(new CommandInvoker(provider, method));
            }
        }
        return invokers;
    }

    @Override
    public String execute(Command command) {
        for (CommandInvoker invoker : findCommandInvokerList(command.getGroup())) {
            if (!invoker.getName().equals(command.getName())) {
                continue;
            }
            if (invoker.getArgsLength() != command.getArgs().length) {
                return "usage: " + invoker.getName() + " takes " + invoker.getArgsLength() + " argument(s)";
            }
            try {
                return invoker.invoke(command.getArgs());
            } catch (InvocationTargetException e) {
                return "error: " + e.getCause();
            } catch (Exception e) {
                return "error: " + e;
            }
        }
        return "no command " + command.getName() + " in " + command.getGroup();
    }
}
