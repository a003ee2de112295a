/*
 * Exposes a Jolokia-style JMX query endpoint under /jmx that refuses exec and write operations and
 * hands every other GET to the injected RequestHandler. handleQuery flattens the query parameters
 * into a servlet-style map and runs isForbiddenOperation over the path and each "p" parameter. It
 * then logs the caller and delegates. Failures become JSON bodies carrying a status of 403, 400 or
 * 500.
 */
package com.taobao.tomcat.monitor.rest.jmx;

import com.alibaba.fastjson.JSONObject;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/**
 * JmxResource is a facade JMX access resource similar to Jolokia GET http://host:8080/path/to/jmx?p1=v1&p2=v2
 * 
 */
@Path("/jmx")
public class JmxResource {

    /**
     * Supplied once through the constructor; every request goes through this same handler.
     */
    private final RequestHandler requestHandler;

    @Inject
    public JmxResource(final RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * The pattern .+ lets the captured query span several slashes, so
     * "read/java.lang:type=Memory/HeapMemoryUsage" arrives whole.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON + ";qs=0.1"})
    @Path("/{query:.+}")
    public String handleQuery(@Context UriInfo uriInfo, @PathParam("query") final String query,
                    @HeaderParam("REMOTE_ADDR") String remoteAddr,
                    @HeaderParam("X-Forwarded-For") String xForwardedFor) {
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        // Rebuilds the parameters as String arrays, the map shape the delegate expects; each key
        // keeps all its repeated values.
        Map<String, String[]> m = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            m.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }

        try {
            // The request is forbidden if the path or any "p" value names exec or write; |= keeps
            // an earlier match from being cleared by later values.
            boolean forbidden = isForbiddenOperation(query);
            String[] pathParams = m.get("p");
            if (pathParams != null) {
                for (String p : pathParams) {
                    forbidden |= isForbiddenOperation(p);
                }
            }
            // The 403 appears only in the JSON body; the method still returns its string normally.
            if (forbidden) {
                // 不支持exec和write操作
                JSONObject j = new JSONObject();
                j.put("status", 403);
                j.put("error_type", "forbidden");
                j.put("error", "forbidden");
                return j.toJSONString();
            }
            
            // The forwarded header wins when present; otherwise the REMOTE_ADDR header is logged,
            // which may be null.
            String remoteIp = xForwardedFor == null ? remoteAddr : xForwardedFor;
            LoggerProvider.LOGGER.info("JMX access log", "uri={},remoteIP={}",
                        uriInfo.getRequestUri().toString(), remoteIp);
            
            return requestHandler.handleGetRequest(uriInfo.getBaseUri().toString(), query, m);
        } catch (IllegalArgumentException exp) {
        	JSONObject j = new JSONObject();
            j.put("status", 400);
            j.put("error_type", exp.getClass().getName());
            j.put("error", exp.getMessage());
            return j.toJSONString();
        } catch (Exception exp) {
            JSONObject j = new JSONObject();
            j.put("status", 500);
            j.put("error_type", exp.getClass().getName());
            j.put("error", exp.getMessage());
            return j.toJSONString();
        }
    }

    /**
     * Prefix test after trimming whitespace and stripping any number of leading slashes,
     * case-insensitive under the English locale; e.g. " //Exec/java.lang:type=Memory/gc" becomes
     * "exec/java.lang:type=Memory/gc" and returns true, while a null path returns false.
     */
    private static boolean isForbiddenOperation(String path) {
        if (path == null) {
            return false;
        }
        String op = path.trim();
        while (op.startsWith("/")) {
            op = op.substring(1).trim();
        }
        op = op.toLowerCase(Locale.ENGLISH);
        return op.startsWith("exec") || op.startsWith("write");
    }
}
