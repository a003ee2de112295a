/*
 * Reports JVM buffer pool statistics, such as the direct and mapped pools, as either a plain-text
 * table or a JSON list. Both GET methods first check the injected MemoryMonitor and resolve the
 * unit. Each BufferPoolMXBean then becomes a BufferPoolUsage whose sizes are divided by the unit's
 * factor and formatted to two decimals. When the monitor returns no bean list, each method answers
 * with a server error carrying unsupportErrorMsg.
 */
package com.taobao.tomcat.monitor.rest.memory;

import com.alibaba.fastjson.JSONObject;
import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.lang.management.BufferPoolMXBean;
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
 * The REST resource for provide buffer pool information.<br>
 * <p> Specification:<br>
 * buffer pool fall into several kinds, {@link BufferPoolMXBean#getName()} will return follow names: <li>direct, <li>mapped. <li>Or other specific names. details in {@link BufferPoolMXBean}.<br>
 * REST API url template: /memory/bufferpools<br>
 * supported method: <li>GET<br>
 * 
 */

@Path("/memory/bufferpools")
@Api(value = "memory")
public class BufferPoolsResource extends MemoryResourceSupport {

    /**
     * Sent as the body of the 500 response when the monitor yields a null list; the JSON variant
     * wraps it under "errorMsg".
     */
    private static final String unsupportErrorMsg = "This feature only support JRE7+.";


    /**
     * return buffer pool usage information as plain text.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getMemoryPoolAsPlainText(
                    @QueryParam("unit") String unit) {

        // Throws NotFoundException before any work when the monitor was not injected.
        checkIfMBeanPresent();
        
        // Missing or unknown units fall back to MB here, unlike the JSON method, which defaults to
        // bytes.
        Unit u = Unit.getEnum(unit) != null ? Unit.getEnum(unit) : Unit.MB;
        List<BufferPoolUsage> bufferPoolUsages = new ArrayList<BufferPoolUsage>();

        List<BufferPoolMXBean> bufferPoolMXBeans = memoryMonitor.getBufferPoolMXBeans();
        if (bufferPoolMXBeans != null) {
            for (BufferPoolMXBean mbean : bufferPoolMXBeans) {
                BufferPoolUsage usage = new BufferPoolUsage();
                usage.setName(mbean.getName());
                usage.setCount(mbean.getCount());
                String format = "%.2f";
                // The float division keeps fractions; e.g. 1572864 bytes in KB is 1572864 / 1024 =
                // 1536.00. The decimal mark follows the default locale.
                usage.setMemoryUsed(String.format(format, (float)mbean.getMemoryUsed() / u.getFrag()));
                usage.setTotalCapacity(String.format(format, (float)mbean.getTotalCapacity() / u.getFrag()));

                bufferPoolUsages.add(usage);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Buffer Pool Usage Statistics (Unit=" + u + ")").append("\n");
            // Renders the list as a table beneath the unit header.
            sb.append(HelpFormatter.formatObjectList(bufferPoolUsages));

            return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();

        } else {
            return Response.serverError().entity(unsupportErrorMsg).build();
        }
    }

    /**
     * return buffer pool usage information as plain JSON.
     */
	@GET
	@Produces({ MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML })
	@ApiOperation(value = "Get buffer pool statistics, e.g. direct buffer.", response = BufferPoolUsage.class, responseContainer = "List")
	public Response getMemoryPoolAsJson(
			@ApiParam(value = "unit of memory data. can be byte/kb/mb/gb, case insensitive.", defaultValue = "byte", allowableValues = "byte, kb, mb, gb")@DefaultValue("byte") @QueryParam("unit") String unit) {

		checkIfMBeanPresent();
		// Defaults to BYTE, matching the @DefaultValue, when unit is absent or unrecognised.
		Unit u = Unit.getEnum(unit) != null ? Unit.getEnum(unit) : Unit.BYTE;
		List<BufferPoolUsage> bufferPoolUsages = new ArrayList<BufferPoolUsage>();

		// get data from MBean which provided by JDK.
		List<BufferPoolMXBean> bufferPoolMXBeans = memoryMonitor
				.getBufferPoolMXBeans();
		if (bufferPoolMXBeans != null) {
			for (BufferPoolMXBean mbean : bufferPoolMXBeans) {
				BufferPoolUsage usage = new BufferPoolUsage();
				usage.setName(mbean.getName());
				usage.setCount(mbean.getCount());

				String format = "%.2f";
				usage.setMemoryUsed(String.format(format, (float) mbean
						.getMemoryUsed() / u.getFrag()));
				usage.setTotalCapacity(String.format(format, (float) mbean
						.getTotalCapacity() / u.getFrag()));

				bufferPoolUsages.add(usage);
			}

			// The list itself is the entity; JAX-RS picks the serialiser for the negotiated media
			// type.
			return Response.ok(bufferPoolUsages).build();
		} else {
			JSONObject error = new JSONObject();
			error.put("errorMsg", unsupportErrorMsg);

			return Response.serverError().entity(error.toJSONString()).build();
		}
	}

}
