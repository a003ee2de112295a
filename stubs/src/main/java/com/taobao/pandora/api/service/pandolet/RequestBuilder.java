/*
 * Stand-in for com.taobao.pandora.api.service.pandolet.RequestBuilder of the com.taobao.pandora
 * plug-in container, which cannot be had: builds a request: the method, then each parameter's name
 * and value.
 */
package com.taobao.pandora.api.service.pandolet;

public interface RequestBuilder {

    RequestBuilder call(String callee);

    RequestBuilder name(String name);

    RequestBuilder stringValue(String[] value);

    PandoletRequest build();
}
