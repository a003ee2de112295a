/*
 * Builds one Jolokia HTTP request handler when the service is created, and answers each GET by
 * serialising its result to a JSON string. Jolokia's own log output is routed through
 * MiddlewareLoggerHandler.
 */
package com.taobao.tomcat.monitor.rest.jmx;

import java.util.Map;

import org.jolokia.backend.BackendManager;
import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.http.HttpRequestHandler;
import org.jolokia.util.LogHandler;
import org.jolokia.util.NetworkUtil;
import org.jvnet.hk2.annotations.Service;

@Service
public class JolokiaRequestHandler implements RequestHandler {

    private HttpRequestHandler httpRequestHandler;

    public JolokiaRequestHandler() {
        // The agent id is derived from this instance's hash code. Stack traces are left out of
        // replies, and serialisation stops at depth 3 or 1000 objects.
        final Configuration config = new Configuration(ConfigKey.AGENT_ID,
                NetworkUtil.getAgentId(hashCode(), "monitor"),
                ConfigKey.INCLUDE_STACKTRACE, "false",
                ConfigKey.MAX_DEPTH, "3",
                ConfigKey.MAX_OBJECTS, "1000"
        );

        // 替换原始的输出Handler
        final LogHandler logHandler = new MiddlewareLoggerHandler();
        final BackendManager backendManager = new BackendManager(config, logHandler);
        // Uses the same configuration and log handler as the backend manager created just before
        // it.
        httpRequestHandler = new HttpRequestHandler(config, backendManager, logHandler);
    }

    @Override
    public String handleGetRequest(String uri, String pathInfo, Map<String, String[]> parameterMap) {
        return httpRequestHandler.handleGetRequest(uri, pathInfo, parameterMap).toJSONString();
    }
}
