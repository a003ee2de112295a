/*
 * Lists slow connections from ConnectorMonitor.getSlowConnectionList, using the rt query value in
 * milliseconds as the threshold. The list comes back serialized for JSON or HTML, or as plain
 * text. Each method calls checkPresent first, so a missing monitor yields a 404.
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
 * REST resource for {@link SlowConnectionInfo}
 * 
 * @see ConnectorMonitor#getSlowConnectionList(long)
 */
@Path("/connector/slow")
@Api("connector")
public class SlowConnectionResource extends ConnectorResourceSupport {

    @GET
    @Produces({ MediaType.APPLICATION_JSON +";qs=0.1", MediaType.TEXT_HTML })
    @ApiOperation(value = "Get slow connection info.",
            response = SlowConnectionInfo.class, responseContainer = "List")
    public Response getSlowConnectionAsJson(@QueryParam("rt") long millis, @QueryParam("orderby") String orderBy) {
        checkPresent();
        return Response.ok(connectorMonitor.getSlowConnectionList(millis)).build();
    }
    
    @GET
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getSlowConnectionAsPlainText(@QueryParam("rt") long millis, @QueryParam("orderby") String orderBy) {
        checkPresent();
        List<SlowConnectionInfo> slowConnectionInfos = connectorMonitor.getSlowConnectionList(millis);
        // Unlike the other connector text views, this one passes no field list, so
        // HelpFormatter.formatObjectList chooses what to print for each entry.
        String result = HelpFormatter.formatObjectList(slowConnectionInfos);
        
        return Response.ok(result, MediaType.TEXT_PLAIN).build();
    }

}
