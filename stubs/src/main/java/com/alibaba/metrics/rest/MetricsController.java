/*
 * Stand-in for com.alibaba.metrics.rest.MetricsController: GET /metrics/{group} lists one group's
 * metrics with their current values; 404 for a group with none.
 */
package com.alibaba.metrics.rest;

import com.alibaba.metrics.MetricManager;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/metrics/{group}")
public class MetricsController {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> listGroup(@PathParam("group") String group) {
        Map<String, Object> metrics = MetricManager.listMetrics().get(group);
        if (metrics == null) {
            throw new NotFoundException("no metrics in group " + group);
        }
        return metrics;
    }
}
