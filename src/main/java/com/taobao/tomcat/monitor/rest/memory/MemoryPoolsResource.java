/*
 * Lists usage of every JVM memory pool from the injected MemoryMonitor, as JSON or as a plain-text
 * table. Both methods verify the monitor, resolve the unit with MB as the fallback, and build one
 * MemoryPoolUsageInfo per MemoryPoolMXBean in the monitor's order. They differ only in how the
 * list is rendered.
 */
package com.taobao.tomcat.monitor.rest.memory;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.lang.management.MemoryPoolMXBean;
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
 * The REST resource for provide memory pool usage information.<br>
 */

@Path("/memory/pools")
@Api(value = "memory")
public class MemoryPoolsResource extends MemoryResourceSupport {

	/**
	 * Serves JSON or HTML; the qs of 0.1 lowers its preference, so a client accepting any type
	 * gets the plain-text method.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML })
	@ApiOperation(value = "Get detailed memory pool usage statistics in MB.", response = MemoryPoolUsageInfo.class, responseContainer="List")
	public Response getMemoryPoolAsJson(
			@ApiParam(value = "unit of memory data. can be byte/kb/mb/gb, case insensitive.", defaultValue = "mb", allowableValues = "byte, kb, mb, gb")
			@DefaultValue("mb")@QueryParam("unit") String unit
			) {

        checkIfMBeanPresent();
        
        Unit u = Unit.getEnum(unit) != null ? Unit.getEnum(unit) : Unit.MB;
        
        List<MemoryPoolMXBean> memoryPoolMXBeans = memoryMonitor.getMemoryPools();
        // Presized to the pool count, so the monitor's list is used without a null check.
        List<MemoryPoolUsageInfo> result = new ArrayList<MemoryPoolUsageInfo>(memoryPoolMXBeans.size());
        for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            // Each entry converts its pool's figures with the same unit u.
            result.add(new MemoryPoolUsageInfo(memoryPoolMXBean, u));
        }

		return Response.ok(result).build();
	}

	/**
	 * return memory pools usage information as plain text.
	 */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getMemoryPoolAsPlainText(
                    @QueryParam("unit") String unit) {
        checkIfMBeanPresent();
        
        // This variant has no @DefaultValue, so a missing unit reaches getEnum as null and falls
        // back to MB.
        Unit u = Unit.getEnum(unit) != null ? Unit.getEnum(unit) : Unit.MB;

        List<MemoryPoolMXBean> memoryPoolMXBeans = memoryMonitor.getMemoryPools();
        List<MemoryPoolUsageInfo> result = new ArrayList<MemoryPoolUsageInfo>(memoryPoolMXBeans.size());
        for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            result.add(new MemoryPoolUsageInfo(memoryPoolMXBean, u));
        }

		StringBuilder sb = new StringBuilder();
		sb.append("Memory Pools Usage (Unit=" + u + ")").append("\n");
		String memoryPoolsStr = HelpFormatter.formatPojoObjectList(result, MemoryPoolUsageInfo.outputFields);
		// Adds a trailing newline after the table.
		sb.append(memoryPoolsStr).append("\n");

		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();
	}
}
