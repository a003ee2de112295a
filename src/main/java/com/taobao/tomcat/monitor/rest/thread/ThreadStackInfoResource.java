/*
 * Serves the stack of every live thread through two GET methods on the same path, chosen by the
 * Accept header. Plain text joins the dumps with a dashed separator line. JSON or HTML returns a
 * list of id and trace pairs. Each request takes a fresh dump from one shared ThreadMXBean.
 */
package com.taobao.tomcat.monitor.rest.thread;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The stack of every live thread, read from the platform ThreadMXBean. ThreadInfo here is
 * java.lang.management.ThreadInfo.
 */
@Path("/thread/stack")
@Api(value="thread")
public class ThreadStackInfoResource {
	/**
	 * Looked up once, because ManagementFactory returns the JVM's single platform ThreadMXBean, so
	 * one static reference serves every request.
	 */
	private static ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response plainText() {
		StringBuilder sb = new StringBuilder();
		// Passing true twice also asks for locked monitors and ownable synchronizers.
		// ThreadInfo.toString() prints only the top frames of a deep stack.
		for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(true, true)) {
			sb.append(threadInfo).append("\n");
			sb.append("----------------------------------------------------------------------").append("\n");
		}
		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();
	}

	/**
	 * qs=0.1 makes JSON the least preferred choice when the Accept header allows several types.
	 */
	@GET
	@Produces({"application/json;qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "Get stack traces of all live threads.", response = ThreadStacktraceInfo.class, responseContainer = "List")
	public Response json() {
		List<ThreadStacktraceInfo> stacktraces = new ArrayList<ThreadStacktraceInfo>();
		for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(true, true)) {
			// Each entry carries the thread id and the same toString text that the plain-text
			// method prints.
			stacktraces.add(new ThreadStacktraceInfo(threadInfo.getThreadId(), threadInfo.toString()));
		}
		return Response.ok(stacktraces).build();
	}
}
