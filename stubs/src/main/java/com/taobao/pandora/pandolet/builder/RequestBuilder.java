/*
 * Stand-in for com.taobao.pandora.pandolet.builder.RequestBuilder of the com.taobao.pandora plug-in
 * container, which cannot be had: builds a request with typed parameter values.
 */
package com.taobao.pandora.pandolet.builder;

import com.taobao.pandora.pandolet.domain.PandoletRequest;

public interface RequestBuilder extends com.taobao.pandora.api.service.pandolet.RequestBuilder {

    @Override
    RequestBuilder call(String callee);

    @Override
    RequestBuilder name(String name);

    RequestBuilder stringValue(String value);

    @Override
    RequestBuilder stringValue(String[] value);

    RequestBuilder boolValue(boolean value);

    RequestBuilder intValue(int value);

    @Override
    PandoletRequest build();
}
