/*
 * Stand-in for a pandolet response of the com.taobao.pandora plug-in container, which cannot be
 * had: its own builder, a status code and message and the named entities.
 */
package com.taobao.pandora.service.pandolet;

import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.PandoletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class Response implements ResponseBuilder, PandoletResponse {

    private final Map<String, Object> entities = new LinkedHashMap<String, Object>();

    private int statusCode;

    private String statusMessage;

    private String name;

    @Override
    public ResponseBuilder status(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public ResponseBuilder status(String statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }

    @Override
    public ResponseBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ResponseBuilder stringValue(String value) {
        return objectValue(value);
    }

    @Override
    public ResponseBuilder stringValue(String[] value) {
        return objectValue(value);
    }

    @Override
    public ResponseBuilder boolValue(boolean value) {
        return objectValue(value);
    }

    @Override
    public ResponseBuilder objectValue(Object value) {
        entities.put(name, value);
        return this;
    }

    @Override
    public PandoletResponse build() {
        return this;
    }

    @Override
    public Object getResponseEntity(String name) {
        return entities.get(name);
    }

    @Override
    public Map<String, Object> getResponseEntities() {
        return entities;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }
}
