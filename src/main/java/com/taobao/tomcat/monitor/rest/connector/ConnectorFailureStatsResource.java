/*
 * Reports request failure counts for each connector, taken from the injected ConnectorMonitor. One
 * GET returns the list of RequestFailureStat for JSON or HTML clients, and the other renders the
 * same list as plain text. Both call checkPresent first, so a missing monitor becomes a 404 before
 * any use.
 */
package com.taobao.tomcat.monitor.rest.connector;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource for ConnectorFailureStats
 * @see ConnectorMonitor#getRequestFailureStats
 * 
 */
@Path("/connector/failureStats")
@Api("connector")
public class ConnectorFailureStatsResource extends ConnectorResourceSupport {
    /**
     * The qs=0.1 quality factor ranks JSON below HTML when a client accepts both. The arthas
     * extension passes the column weights "1, 5" to the API description.
     */
    @GET
    @ApiOperation(value = "Get request failure statistics.",
        response = RequestFailureStat.class,
        responseContainer = "List",
        extensions = {
                @Extension(name ="arthas", properties = {
                        @ExtensionProperty(name = "columnWeights", value = "1, 5")
            })
        })
    @Produces({ MediaType.APPLICATION_JSON +";qs=0.1", MediaType.TEXT_HTML })
    public List<RequestFailureStat> getRequestFailureStatsAsJson() {
        checkPresent();
        return connectorMonitor.getRequestFailureStats();
    }

    @GET
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getRequestFailureStatsAsPlainText() {
        checkPresent();
        List<RequestFailureStat> requestFailureStats = connectorMonitor.getRequestFailureStats();
        String content;
        // When there are no connectors, the body is the literal text "Empty List" rather than an
        // empty body.
        if (requestFailureStats.isEmpty()) {
            content = "Empty List";
        } else {
            // The 2048 is only the starting capacity, and the builder grows as needed.
            StringBuilder sb = new StringBuilder(2048);
            for (RequestFailureStat stat : requestFailureStats) {
                // Each connector gets a name line, followed by its failure-count map as formatted
                // by HelpFormatter.format.
                sb.append("ConnectorName:").append(stat.getConnectorName()).append('\n');
                sb.append(HelpFormatter.format(stat.getRequestFailureCounts()));
            }
            content = sb.toString();
        }
        // The media type is set explicitly on the response that is built.
        return Response.ok(content, MediaType.TEXT_PLAIN).build();
    }
    
}
