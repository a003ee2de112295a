/*
 * Stand-in for com.taobao.pandora.api.service.Context of the com.taobao.pandora plug-in container,
 * which cannot be had: what the container hands a plug-in: its services and its modules.
 */
package com.taobao.pandora.api.service;

import com.taobao.pandora.api.domain.Module;

import java.util.List;

public interface Context {

    /** null when the container offers no such service */
    <T> T getService(Class<T> serviceClass);

    List<Module> getModules();
}
