/*
 * Serves a plain-text welcome banner at the root path that points clients to the generated WADL
 * and to OPTIONS requests for finding resources.
 */
package com.taobao.tomcat.monitor.rest.help;

import com.taobao.tomcat.monitor.util.StringUtils;

import io.swagger.annotations.Api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path(value = "/")
@Api(value = "help")
public class IndexResource {

  /**
   * JAX-RS injects this for each request, and both example links in the banner are built from the
   * current request URI.
   */
  @Context
  private UriInfo uriInfo;

  @GET
  @Produces(value = { MediaType.TEXT_PLAIN })
  public Response welcomeMessage() {
    // Each row is a bar, a 68-column field and a bar, which lines up with the 70-column dashed
    // rules. Each link appends a path to the request URI, so a request to /monitor yields
    // /monitor/application.wadl.
    String entity = StringUtils.center("", 70, "-") + "\n"
        + "|"
        + StringUtils.center("Hi, This is Tomcat Monitor.", 68)
        + "|\n"
        + "|"
        + StringUtils.center("Tomcat Monitor uses WADL to describe services it can offer: ",
            68) + "|\n" + StringUtils.center("", 70, "-") + "\n" + "|"
        + StringUtils.rightPad(
            "(1) send 'GET' request to "
                + UriBuilder.fromUri(uriInfo.getRequestUri())
                    .path("application.wadl").build(), 68)
        + "|\n" + "|"
        + StringUtils.rightPad(" for all deployed resources.", 68) + "|\n"
        + StringUtils.center("", 70, "-") + "\n" + "|"
        + StringUtils.rightPad("(2) send 'OPTIONS' request to each individual resource", 68) + "|\n" 
        + "|"
        + StringUtils.rightPad("for example: curl -X OPTIONS -v " + UriBuilder.fromUri(uriInfo.getRequestUri()).path("memory/info").build(), 68) + "|\n" 
        + StringUtils.center("", 70, "-") + "\n";

    return Response.ok(entity, MediaType.TEXT_PLAIN).build();
  }

}
