/*
 * Serves the global connector statistics from ConnectorMonitor.getConnectorGlobalStats. They come
 * back as a serialized list for JSON or HTML, or as a plain-text table. Each method calls
 * checkPresent first, so an uninjected monitor produces a 404.
 */
package com.taobao.tomcat.monitor.rest.connector;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource for ConnectorStats
 * @see ConnectorMonitor#getConnectorGlobalStats()
 * 
 */
@Path("/connector/stats")
@Api("connector")
public class ConnectorStatsResource extends ConnectorResourceSupport {
    
    /**
     * The qs=0.1 factor ranks JSON below HTML when a client accepts both.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON +";qs=0.1", MediaType.TEXT_HTML })
    @ApiOperation(value = "Get connector statistics. e.g. byte read/write, error count, etc.",
            response = ConnectorGlobalStats.class,
            responseContainer = "List")
    public Response getConnectorStatsAsJson() {
        checkPresent();
        return Response.ok(connectorMonitor.getConnectorGlobalStats()).build();
    }

    @GET
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getConnectorStatsAsPlainText() {
        checkPresent();
        List<ConnectorGlobalStats> globalStats = connectorMonitor.getConnectorGlobalStats();
        // Only the properties named in ConnectorGlobalStats.outputFields become columns of the
        // text table.
        String result = HelpFormatter.formatPojoObjectList(globalStats,ConnectorGlobalStats.outputFields);
        
        return Response.ok(result, MediaType.TEXT_PLAIN).build();
    }

}
