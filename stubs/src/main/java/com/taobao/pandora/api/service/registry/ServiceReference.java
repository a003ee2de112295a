/*
 * Stand-in for com.taobao.pandora.api.service.registry.ServiceReference of the com.taobao.pandora
 * plug-in container, which cannot be had: a registered service.
 */
package com.taobao.pandora.api.service.registry;

public interface ServiceReference<T> {

    T getService();
}
