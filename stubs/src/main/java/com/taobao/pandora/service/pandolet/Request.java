/*
 * Stand-in for a pandolet request of the com.taobao.pandora plug-in container, which cannot be
 * had: its own builder, the method to call and each named parameter as it was given.
 */
package com.taobao.pandora.service.pandolet;

import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.domain.PandoletRequest;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request implements RequestBuilder, PandoletRequest {

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    private String callee;

    private String name;

    @Override
    public RequestBuilder call(String callee) {
        this.callee = callee;
        return this;
    }

    @Override
    public RequestBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public RequestBuilder stringValue(String value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public RequestBuilder stringValue(String[] value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public RequestBuilder boolValue(boolean value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public RequestBuilder intValue(int value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public PandoletRequest build() {
        return this;
    }

    @Override
    public String getCallee() {
        return callee;
    }

    @Override
    public Iterator<String> getRequestParameterNames() {
        return parameters.keySet().iterator();
    }

    @Override
    public Object getRequestParameter(String name) {
        return parameters.get(name);
    }
}
