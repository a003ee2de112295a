/*
 * Serves GET /thread/list, the thread list for a sampling interval, in two representations. Both
 * handlers check the injected ThreadMonitor and call getThreadList with the interval alone. Unlike
 * the busy and cpu resources, they pass no count and no id list.
 */
package com.taobao.tomcat.monitor.rest.thread;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/thread/list")
@Api(value="thread")
public class ThreadListInfoResource extends ThreadInfoResourceSupport {
	/**
	 * The qs=0.1 parameter ranks JSON below text/html when a client accepts both. The list is
	 * returned as the entity, and the registered provider serializes it.
	 */
	@GET
	@Produces({"application/json;qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "Get a full list of thread info.", response = ThreadInfo.class, responseContainer = "List")
	public Response getThreadListInfoAsJson(
			@ApiParam(value = "sample interval(milliseconds) in which server will wait before return the result.",
				defaultValue = DEFAULT_INTERVAL) @DefaultValue(DEFAULT_INTERVAL) @QueryParam("interval") int interval) {
		checkIfMBeanPresent();
		List<ThreadInfo> threadInfos = threadMonitor.getThreadList(interval);
		return Response.ok(threadInfos).build();
	}
	
	/**
	 * Answers text/plain requests by formatting the same list as the columns in
	 * ThreadInfo.outputFields. The interval defaults to 100.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
    public Response getThreadListInfoAsPlainText(
    		@DefaultValue(DEFAULT_INTERVAL) @QueryParam("interval") int interval) {
		checkIfMBeanPresent();
        List<ThreadInfo> threads = threadMonitor.getThreadList(interval);
        String result = HelpFormatter.formatPojoObjectList(threads, ThreadInfo.outputFields);
		return Response.ok(result, MediaType.TEXT_PLAIN).build();
    }
}
