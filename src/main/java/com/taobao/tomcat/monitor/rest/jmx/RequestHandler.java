package com.taobao.tomcat.monitor.rest.jmx;

import java.util.Map;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface RequestHandler {

    /**
     * GET http://host:8080/path/to/jmx?p1=v1&p2=v2
     * 
     * @param uri request uri
     * @param pathInfo path info
     * @param parameterMap parameter map
     * @return the serialized response
     */
    String handleGetRequest(String uri, String pathInfo, Map<String, String[]> parameterMap);
}
