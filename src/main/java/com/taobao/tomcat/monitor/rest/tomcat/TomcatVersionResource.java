/*
 * Serves GET /version/tomcat, returning one shared VersionInfo either as an entity for JSON and
 * HTML clients or as text built by HelpFormatter.
 */
package com.taobao.tomcat.monitor.rest.tomcat;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/version/tomcat")
@Api(value="version")
public class TomcatVersionResource {
	/**
	 * Built once when the class is initialized, so its JMX lookups run once and every later
	 * request sees that snapshot.
	 */
	private static final VersionInfo versionInfo = new VersionInfo();
	
	@GET
	@Produces({"application/json;qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "View tomcat version info.")
	public Response getVersionAsJson() {
		return Response.ok(versionInfo).build();
	}
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
    public Response getVersionAsPlainText() {
        return Response.ok(HelpFormatter.format(versionInfo), MediaType.TEXT_PLAIN).build();
    }
}
