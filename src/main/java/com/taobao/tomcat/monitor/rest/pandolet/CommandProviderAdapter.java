/*
 * Exposes one group of registered commands as a pandolet. The constructor looks up the command
 * manager and a command executor in the registry, then records every invoker of the group under
 * placeholder argument names. execute turns the request's callee into the command name and its
 * parameters into positional arguments. It runs the command through the shared executor and wraps
 * the result string in a 200 "success" CommandProviderResponse. getServiceMethods and
 * getServiceInfo both describe the map recorded at construction.
 */
package com.taobao.tomcat.monitor.rest.pandolet;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.api.service.registry.ServiceReference;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletConfig;
import com.taobao.pandora.pandolet.domain.PandoletRequest;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.qos.domain.Command;
import com.taobao.pandora.qos.domain.CommandInvoker;
import com.taobao.pandora.qos.service.CommandExecutor;
import com.taobao.pandora.qos.service.CommandManager;
import com.taobao.tomcat.monitor.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommandProviderAdapter implements Pandolet {

    /**
     * Static, and set only by the first constructor that finds it null, so every later instance
     * executes through that same reference.
     */
    private static ServiceReference<CommandExecutor> executor;
    private Context context;
    private RegistryService registryService;
    private ServiceReference<CommandManager> reference;
    private String group;
    /**
     * Command name mapped to placeholder argument names. It is filled once in the constructor, so
     * commands added to the group afterwards are not listed. A duplicate invoker name keeps the
     * last one put.
     */
    private Map<String, String[]> methodInfos;

    public CommandProviderAdapter(String group, Context context) {
        this.group = group;
        this.context = context;
        this.registryService = this.context.getService(RegistryService.class);
        this.reference = registryService.findServiceReference(CommandManager.class);
        if (executor == null) {
            executor = registryService.findServiceReference(CommandExecutor.class);
        }

        methodInfos = new HashMap<String, String[]>();

        List<CommandInvoker> invokerList = reference.getService().findCommandInvokerList(group);
        for (CommandInvoker invoker : invokerList) {
            // A command with 3 arguments gets {"arg0", "arg1", "arg2"}. A command with none gets
            // an empty array, which getServiceMethods shows as the bare name.
            String[] argNames = new String[invoker.getArgsLength()];
            if (invoker.getArgsLength() > 0) {
                for (int i = 0; i < invoker.getArgsLength(); i++) {
                    argNames[i] = "arg" + i;
                }
            }
            methodInfos.put(invoker.getName(), argNames);
        }
    }

    public void init(PandoletConfig config) {

    }

    @Override
    public PandoletResponse execute(PandoletRequest parameters) {
        Command command = new Command();
        command.setGroup(group);
        command.setName(parameters.getCallee());

        Iterator<String> it = parameters.getRequestParameterNames();
        // arg0..argN in their numeric order: shorter names first, so arg2 comes before arg10
        Map<String, String> sortedParameters = new TreeMap<String, String>(
                Comparator.comparingInt(String::length).thenComparing(Comparator.<String>naturalOrder()));
        while (it.hasNext()) {
            String name = it.next();
            // Each parameter value is cast to String, so a non-String value fails here with a
            // ClassCastException.
            sortedParameters.put(name, (String) parameters.getRequestParameter(name));
        }
        // Only the values are kept, in sorted-name order, so names fix positions. For example,
        // arg10=x, arg2=y and arg0=z sort as arg0, arg2, arg10 and give args [z, y, x].
        String[] args = sortedParameters.values().toArray(new String[sortedParameters.values().size()]);
        command.setArgs(args);

        String result = executor.getService().execute(command);

        // Status is 200 "success" whatever the command returned; an exception from execute
        // propagates instead of producing a response.
        CommandProviderResponse response = new CommandProviderResponse(200, "success");
        response.setResponseEntity("response", result);

        return response;
    }

    /**
     * Clears only the context and registry; the executor, the manager reference and the recorded
     * methods stay in place.
     */
    public void destroy() {
        context = null;
        registryService = null;
    }

    @Override
    public String getName() {
        return "commandProvider";
    }

    @Override
    public String[] getServiceMethods() {
        List<String> serviceMethods = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        // Iterates a HashMap, so the listed order is unspecified. A command with two arguments is
        // listed as "name(arg0, arg1)".
        for (Map.Entry<String, String[]> entry : methodInfos.entrySet()) {
            sb.setLength(0);
            sb.append(entry.getKey());
            if (entry.getValue().length > 0) {
                sb.append("(");
                sb.append(StringUtils.join(entry.getValue(), ", "));
                sb.append(")");
            }
            serviceMethods.add(sb.toString());
        }
        return serviceMethods.toArray(new String[serviceMethods.size()]);
    }

    public Map<String, String> getMetricMethods() {
        return Collections.emptyMap();
    }

    @Override
    public String getHealthMethod() {
        return null;
    }

    public Map<String, String[]> getServiceInfo() {
        // A read-only view over the live map; the argument arrays inside are the same ones this
        // object holds.
        return Collections.unmodifiableMap(this.methodInfos);
    }

}
