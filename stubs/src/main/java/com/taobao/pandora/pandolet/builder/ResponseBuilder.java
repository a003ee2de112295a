/*
 * Stand-in for com.taobao.pandora.pandolet.builder.ResponseBuilder of the com.taobao.pandora
 * plug-in container, which cannot be had: builds a response, its status code and message, then each
 * entity's name and value.
 */
package com.taobao.pandora.pandolet.builder;

import com.taobao.pandora.pandolet.domain.PandoletResponse;

public interface ResponseBuilder {

    ResponseBuilder status(int statusCode);

    ResponseBuilder status(String statusMessage);

    ResponseBuilder name(String name);

    ResponseBuilder stringValue(String value);

    ResponseBuilder stringValue(String[] value);

    ResponseBuilder boolValue(boolean value);

    /** any other value, such as a service method's result */
    ResponseBuilder objectValue(Object value);

    PandoletResponse build();
}
