/*
 * Reports deadlocked threads through the platform ThreadMXBean rather than the injected
 * ThreadMonitor. The plain-text handler prints each thread's ThreadInfo text between separator
 * lines, or a not-found message. The JSON/HTML handler wraps each thread's id and text in a
 * ThreadStacktraceInfo list, which is empty when there is no deadlock. Here ThreadInfo is
 * java.lang.management.ThreadInfo, not the package's own type.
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

@Path("/thread/deadlock")
@Api(value="thread")
public class ThreadDeadlockInfoResource {
	/**
	 * Looked up once at class initialization and shared by both handlers.
	 */
	private static ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response plainText() {
		// findDeadlockedThreads returns null, not an empty array, when no thread is deadlocked.
		// That is why the null test chooses the not-found branch.
		long[] deadlockTids = threadMXBean.findDeadlockedThreads();
		StringBuilder sb = new StringBuilder();
		if (deadlockTids != null) {
			// The two true flags request locked monitors and ownable synchronizers, so each
			// thread's text lists the locks it holds as well as the one it waits for.
			ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockTids, true, true);
			sb.append("Thread info under below:").append("\n");
			sb.append("----------------------------------------------------------------------").append("\n");
			if (threadInfos != null) {
				for (ThreadInfo threadInfo : threadInfos) {
					sb.append(threadInfo).append("\n");
					sb.append("----------------------------------------------------------------------").append("\n");
				}
			}
		} else {
			sb.append("Deadlock not found.").append("\n");
		}
		
		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();
	}
	
	@GET
	@Produces({"application/json;qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "Get thread stack traces of thread in dead lock.", response = ThreadStacktraceInfo.class, responseContainer = "List")
	public Response json() {
		long[] deadlockTids = threadMXBean.findDeadlockedThreads();
		List<ThreadStacktraceInfo> stacktraces = new ArrayList<ThreadStacktraceInfo>();
		// The length test also yields an empty list for an empty array.
		if (deadlockTids != null && deadlockTids.length > 0) {
			ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockTids, true, true);
			for (ThreadInfo threadInfo : threadInfos) {
				stacktraces.add(new ThreadStacktraceInfo(threadInfo.getThreadId(), threadInfo.toString()));
			}
		}
		
		return Response.ok(stacktraces).build();
	}
}
