/*
 * Lists the statistics of each connector as ConnectorStat entries from
 * ConnectorMonitor.getConnectorStats. The alive query flag is passed straight through to the
 * monitor. The list is returned serialized for JSON or HTML, or as a plain-text table whose
 * columns are ConnectorStat.outputFields.
 */
package com.taobao.tomcat.monitor.rest.connector;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource for ConnectorTop
 * @see ConnectorMonitor#getConnectorStats(boolean)
 * 
 */
@Path("/connector/top")
@Api("connector")
public class ConnectorTopResource extends ConnectorResourceSupport {

    @GET
    @Produces({ MediaType.APPLICATION_JSON +";qs=0.1", MediaType.TEXT_HTML })
    @ApiOperation(value = "Get statistics per connector.",
            response = ConnectorStat.class, responseContainer = "List")
    public Response getConnectorInfoAsJson(@QueryParam("alive") boolean onlyAlive) {
        checkPresent();
        return Response.ok(connectorMonitor.getConnectorStats(onlyAlive)).build();
    }
    
    @GET
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getConnectorInfoAsPlainText(@QueryParam("alive") boolean onlyAlive) {
        checkPresent();
        List<ConnectorStat> connectorStats = connectorMonitor.getConnectorStats(onlyAlive);
        // The table's columns follow the order of outputFields: name, remoteAddr, method,
        // currentUri, stage, requestProcessingTime and averageProcessingTime.
        String result = HelpFormatter.formatPojoObjectList(connectorStats,ConnectorStat.outputFields);
        
        return Response.ok(result, MediaType.TEXT_PLAIN).build();
    }

}
