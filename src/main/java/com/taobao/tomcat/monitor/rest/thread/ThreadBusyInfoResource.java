/*
 * Serves GET /thread/busy as either a plain-text table or a response entity for JSON and HTML
 * clients. Both handlers first check that the injected ThreadMonitor is present. They then pass
 * topN, interval and a null third argument to getThreadList, so both representations carry the
 * same data.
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

@Path("/thread/busy")
@Api(value="thread")
public class ThreadBusyInfoResource extends ThreadInfoResourceSupport {
	/**
	 * Answers text/plain requests. HelpFormatter renders the list as the columns named in
	 * ThreadInfo.outputFields. With no query string, topN is 10 and interval is 100.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response plainText(
			@DefaultValue("10") @QueryParam("topN") int topN,
			@DefaultValue(DEFAULT_INTERVAL) @QueryParam("interval") int interval) {
		checkIfMBeanPresent();
		List<ThreadInfo> threads = threadMonitor.getThreadList(interval, topN, null);
		String result = HelpFormatter.formatPojoObjectList(threads, ThreadInfo.outputFields);
		return Response.ok(result, MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * The qs=0.1 parameter ranks JSON below text/html when a client accepts both. The list is
	 * returned as the entity, and the registered provider serializes it.
	 */
	@GET
	@Produces({"application/json;qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "Get top N busy thread list, ordered by cpu usage.", response = ThreadInfo.class, responseContainer = "List")
	public Response getTopNBusyThreadsAsJson(
			@ApiParam(value = "the number of top busy thread.", defaultValue = "10") @DefaultValue("10") @QueryParam("topN") int topN,
			@ApiParam(value = "sample interval(milliseconds) in which server will wait before calculating the top N busy thread.",
				defaultValue = DEFAULT_INTERVAL) @DefaultValue(DEFAULT_INTERVAL) @QueryParam("interval") int interval) {
		checkIfMBeanPresent();
		List<ThreadInfo> threadInfos = threadMonitor.getThreadList(interval, topN, null);
		return Response.ok(threadInfos).build();
	}
}
