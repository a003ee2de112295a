/*
 * Stand-in for the context the com.taobao.pandora plug-in container hands a plug-in, which cannot
 * be had: the container's services, found by type here and through the registry (which it also
 * is), and its modules.
 */
package com.taobao.pandora.service;

import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.api.service.registry.ServiceReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerContext implements Context, RegistryService {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private final List<Module> modules = new CopyOnWriteArrayList<Module>();

    public ContainerContext() {
        services.put(RegistryService.class, this);
    }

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

    @Override
    public <T> ServiceReference<T> findServiceReference(Class<T> serviceClass) {
        final T service = getService(serviceClass);
        if (service == null) {
            return null;
        }
        return new ServiceReference<T>() {
            @Override
            public T getService() {
                return service;
            }
        };
    }
}
