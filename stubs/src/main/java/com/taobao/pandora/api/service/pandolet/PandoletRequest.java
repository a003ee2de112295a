/*
 * Stand-in for com.taobao.pandora.api.service.pandolet.PandoletRequest of the com.taobao.pandora
 * plug-in container, which cannot be had: the method a pandolet is asked to run, and its named
 * parameters.
 */
package com.taobao.pandora.api.service.pandolet;

import java.util.Iterator;

public interface PandoletRequest {

    String getCallee();

    Iterator<String> getRequestParameterNames();

    Object getRequestParameter(String name);
}
