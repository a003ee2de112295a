/*
 * Serves the connector thread pool details from ConnectorMonitor.getConnectorThreadInfo. They come
 * back as a serialized list for JSON or HTML, or as a plain-text table. Each method first calls
 * checkPresent, which gives a 404 if the monitor was not injected.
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
 * REST resource for ConnectorThreadInfo
 * @see ConnectorMonitor#getConnectorThreadInfo()
 * 
 */
@Path("/connector/threadpool")
@Api("connector")
public class ConnectorThreadInfoResource extends ConnectorResourceSupport {
    
    /**
     * The qs=0.1 factor lowers the rank of JSON when a client accepts several of these types.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON +";qs=0.1", MediaType.TEXT_HTML })
    @ApiOperation(value = "Get connector thread pool info.",
            response = ConnectorThreadInfo.class, responseContainer = "List")
    public List<ConnectorThreadInfo> threadInfosAsJson() {
        checkPresent();
        return connectorMonitor.getConnectorThreadInfo();
    }

    @GET
    @Produces({ MediaType.TEXT_PLAIN })
    public Response threadInfosAsPlainText() {
        checkPresent();
        List<ConnectorThreadInfo> threadInfos = connectorMonitor.getConnectorThreadInfo();
        // The columns of the text table are limited to ConnectorThreadInfo.outputFields.
        String result = HelpFormatter.formatPojoObjectList(threadInfos,ConnectorThreadInfo.outputFields);
        
        return Response.ok(result, MediaType.TEXT_PLAIN).build();
    }

}
