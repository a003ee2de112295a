/*
 * Stand-in for com.taobao.pandora.api.service.registry.RegistryService of the com.taobao.pandora
 * plug-in container, which cannot be had: looks services up by type.
 */
package com.taobao.pandora.api.service.registry;

public interface RegistryService {

    /** null when no such service is registered */
    <T> ServiceReference<T> findServiceReference(Class<T> serviceClass);
}
