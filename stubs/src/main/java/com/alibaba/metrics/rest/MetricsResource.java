/*
 * Stand-in for com.alibaba.metrics.rest.MetricsResource: GET /metrics lists every group's metrics
 * with their current values.
 */
package com.alibaba.metrics.rest;

import com.alibaba.metrics.MetricManager;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/metrics")
public class MetricsResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Map<String, Object>> listMetrics() {
        return MetricManager.listMetrics();
    }
}
