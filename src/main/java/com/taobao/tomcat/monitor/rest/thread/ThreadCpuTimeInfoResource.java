/*
 * Serves GET /thread/cpu, returning thread entries for an optional comma-separated set of thread
 * ids, as a plain-text table or as an entity for JSON and HTML clients. Both handlers check the
 * injected ThreadMonitor, turn the tids string into a list with parseTids, and pass that list with
 * the sampling interval to getThreadList.
 */
package com.taobao.tomcat.monitor.rest.thread;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.util.StringUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/thread/cpu")
@Api(value="thread")
public class ThreadCpuTimeInfoResource extends ThreadInfoResourceSupport {
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response plainText(
			@QueryParam("tids") String tids,
			@DefaultValue(DEFAULT_INTERVAL) @QueryParam("interval") int interval) {
		checkIfMBeanPresent();
        List<ThreadInfo> threads = threadMonitor.getThreadList(interval, parseTids(tids));
        String result = HelpFormatter.formatPojoObjectList(threads, ThreadInfo.outputFields);
		return Response.ok(result, MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * Same lookup as the plain-text handler, but the list is returned as the entity. The qs=0.1
	 * parameter ranks JSON below text/html when a client accepts both.
	 */
	@GET
	@Produces({"application/json;qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "Get thread cpu usage by thread id, ordered by cpu usage.", response = ThreadInfo.class, responseContainer = "List")
	public Response getThreadCpuAsJson(
			@ApiParam(value = "comma separated list of thread id. e.g. 12,23,24. If nothing specified, a full thread list will be returned.") @QueryParam("tids") String tids,
			@ApiParam(value = "sample interval(milliseconds) in which server will wait before calculating the cpu usage.",
				defaultValue = DEFAULT_INTERVAL) @DefaultValue(DEFAULT_INTERVAL) @QueryParam("interval") int interval) {
		checkIfMBeanPresent();
		List<ThreadInfo> threadInfos = threadMonitor.getThreadList(interval, parseTids(tids));
		return Response.ok(threadInfos).build();
	}
	
	/**
	 * Returns null, not an empty list, when tids is null or empty. The monitor therefore receives
	 * null when no ids were given, and an empty list when every item was rejected. Items that fail
	 * the isNotBlank or isNumeric check are dropped without an error. For example, "12,23" splits
	 * into two items, and each is checked and parsed on its own.
	 */
	private List<Long> parseTids(String tids) {
		if (tids == null || tids.isEmpty()) {
			return null;
		}
		
		List<Long> tidList = new ArrayList<Long>();
		String[] items = tids.split(",");
		for (String item : items) {
			if (StringUtils.isNotBlank(item) && StringUtils.isNumeric(item)) {
				tidList.add(Long.parseLong(item));
			}
		}
		return tidList;
	}
}
