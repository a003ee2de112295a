/*
 * Stand-in for com.taobao.pandora.api.service.sharedclass.SharedClassService of the
 * com.taobao.pandora plug-in container, which cannot be had: the classes each module exports.
 */
package com.taobao.pandora.api.service.sharedclass;

import java.util.List;

public interface SharedClassService {

    List<Class<?>> getSharedClassList(String moduleName);
}
