/*
 * Stand-in for the context the com.taobao.pandora plug-in container hands a plug-in, which cannot
 * be had: the services and modules the launcher put in.
 */
package com.taobao.pandora.service;

import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerContext implements Context {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private final List<Module> modules = new CopyOnWriteArrayList<Module>();

    public <T> void addService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    public void addModule(Module module) {
        modules.add(module);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    @Override
    public List<Module> getModules() {
        return modules;
    }
}
