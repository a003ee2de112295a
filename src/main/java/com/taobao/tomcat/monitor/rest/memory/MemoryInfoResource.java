/*
 * Reports heap and non-heap memory usage from the injected MemoryMonitor as a JSON list or a
 * plain-text table. Each method checks the monitor, resolves the unit with MB as the fallback,
 * wraps each MemoryUsage in a MemoryUsageInfo, and returns the list. The JSON method can narrow
 * the result by type, while the text method always returns both.
 */
package com.taobao.tomcat.monitor.rest.memory;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The REST resource for provide heap and none heap memory information.<br>
 * specification:<br>
 * REST API url template: /memory/info<br>
 * supported method: <li>GET<br>
 * REST API sample <li>/memory/info and <li>/memory/info?type=heap, will print
 * out the result.<br>
 * 
 * 
 */
@Path("/memory/info")
@Api(value = "memory")
public class MemoryInfoResource extends MemoryResourceSupport {
	
	/**
	 * get memory info as JSON.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML })
	@ApiOperation(value = "Get overall heap/non-heap memory statistics in MB.", response = MemoryUsageInfo.class, responseContainer="List")
	public Response getMemoryInfoAsJson(
			@ApiParam(value = "type of memory, can be heap/non_heap/all, default is all.", allowableValues = "{heap, non_heap, all}", defaultValue = "all")
			@DefaultValue("all") @QueryParam("type") String type,
			@ApiParam(value = "unit of memory data. can be byte/kb/mb/gb, case insensitive.", defaultValue = "mb", allowableValues = "byte, kb, mb, gb")
			@DefaultValue("mb") @QueryParam("unit") String unit
			) {

        checkIfMBeanPresent();
        
        // Covers both a missing parameter and an unknown name such as "tb", since getEnum returns
        // null for either.
        Unit u = Unit.getEnum(unit) != null ? Unit.getEnum(unit) : Unit.MB;

		List<MemoryUsageInfo> memoryUsages = new ArrayList<MemoryUsageInfo>();

		// Matched without regard to case, so "heap" or "Heap" selects only heap usage, and that
		// text is passed on unchanged as the entry's label.
		if (MemoryType.HEAP.name().equalsIgnoreCase(type)) {
			memoryUsages.add(new MemoryUsageInfo(memoryMonitor
					.getHeapMemoryUsage(), type, u));
		} else if (MemoryType.NON_HEAP.name().equalsIgnoreCase(type)) {
			memoryUsages.add(new MemoryUsageInfo(memoryMonitor
					.getNonHeapMemoryUsage(), type, u));
		} else {
			memoryUsages.add(new MemoryUsageInfo(memoryMonitor
					.getHeapMemoryUsage(), MemoryType.HEAP.name(), u));
			memoryUsages.add(new MemoryUsageInfo(memoryMonitor
					.getNonHeapMemoryUsage(), MemoryType.NON_HEAP.name(), u));

		}

		return Response.ok(memoryUsages).build();
	}	

	/**
	 * get memory info as plain text.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getMemoryInfoAsPlainText(
			@QueryParam("unit") String unit
			) {
        checkIfMBeanPresent();
        
        Unit u = Unit.getEnum(unit) != null ? Unit.getEnum(unit) : Unit.MB;

		List<MemoryUsageInfo> memoryUsages = new ArrayList<MemoryUsageInfo>();

		// The text form takes no type parameter; heap always comes first, then non-heap.
		memoryUsages.add(new MemoryUsageInfo(memoryMonitor.getHeapMemoryUsage(), MemoryType.HEAP.name(), u));
		memoryUsages.add(new MemoryUsageInfo(memoryMonitor.getNonHeapMemoryUsage(), MemoryType.NON_HEAP.name(), u));
		// Only the columns listed in MemoryUsageInfo.outputFields appear in the table.
		String content = HelpFormatter.formatPojoObjectList(memoryUsages, MemoryUsageInfo.outputFields);

		StringBuilder sb = new StringBuilder();
		// The header names the unit so the numbers can be read, e.g. "Memory Statist (Unit=MB)".
		sb.append("Memory Statist (Unit=" + u + ")").append("\n");
		sb.append(content);

		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();
	}
}
