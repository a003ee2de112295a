/*
 * Serves health check results over JAX-RS under /health. Three GET methods pass path parts and the
 * optional callback query value to HealthIndicatorRegistry and turn the result into a string with
 * fastjson, using the serializers that the static block registers. The /pandolet method instead
 * walks every module in the injected PandoraContext, calls one pandolet health method per module,
 * and returns a map of module name to result.
 */
package com.taobao.tomcat.monitor.health;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.middleware.health.CallbackHealth;
import com.alibaba.middleware.health.Health;
import com.alibaba.middleware.health.HealthIndicatorRegistry;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletRequest;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.health.serializer.CallbackHealthSerializer;
import com.taobao.tomcat.monitor.health.serializer.HealthSerializer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/health")
public class HealthResource {

    static {
        SerializeConfig.globalInstance.put(Health.class, new HealthSerializer());
        SerializeConfig.globalInstance.put(CallbackHealth.class, new CallbackHealthSerializer());
    }

    @Inject
    private PandoraContext context;

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON+ ";qs=0.1",MediaType.TEXT_HTML})
    public Response health(@DefaultValue("") @QueryParam("callback") String callback) {
        // Null register and health names ask for the composite of all indicators; an absent
        // callback arrives as the empty string, not null.
        Serializable health = HealthIndicatorRegistry.runHealthIndicatorComposite(null, null, callback);
        return Response.ok(JSON.toJSONString(health)).build();
    }

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON+ ";qs=0.1",MediaType.TEXT_HTML})
    @Path("/{healthName}")
    public Response health(@PathParam("healthName") String healthName, @DefaultValue("") @QueryParam("callback") String callback) {
        Serializable health = HealthIndicatorRegistry.runHealthIndicator(null, healthName, callback);
        return Response.ok(JSON.toJSONString(health)).build();
    }

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON+ ";qs=0.1",MediaType.TEXT_HTML})
    @Path("/{registerName}/{healthName}")
    public Response health(@PathParam("registerName") String registerName, @PathParam("healthName") String healthName, @DefaultValue("") @QueryParam("callback") String callback) {
        Serializable health = HealthIndicatorRegistry.runHealthIndicator(registerName, healthName, callback);
        return Response.ok(JSON.toJSONString(health)).build();
    }

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON+ ";qs=0.1",MediaType.TEXT_HTML})
    @Path("/pandolet")
    public Response getHealthInfo() {
        Map<String, Object> healthInfo = new HashMap<String, Object>();
        for (String moduleName : context.getModuleNames()) {
            boolean used = false;
            // Only the first pandolet with a non-null health method is called for each module,
            // because the break below skips the rest.
            for (Pandolet pandolet : context.listPandolets(moduleName)) {
                String healthMethod = pandolet.getHealthMethod();
                if (healthMethod != null) {
                    used = true;
                    RequestBuilder requestBuilder = context.createRequestBuilder().call(healthMethod);
                    PandoletRequest pandoletRequest = requestBuilder.build();
                    PandoletResponse pandoletResponse = pandolet.execute(pandoletRequest);
                    // Only the exact message "success" yields the "response" entity; any other
                    // message, null included, becomes the module's value itself.
                    if ("success".equals(pandoletResponse.getStatusMessage())) {
                        Object entity = pandoletResponse.getResponseEntity("response");
                        healthInfo.put(moduleName, entity);

                    } else {
                        healthInfo.put(moduleName, pandoletResponse.getStatusMessage());
                    }
                    break;
                }
            }
            // A module with no pandolets, or with none that has a health method, is reported as
            // "UNKNOWN".
            if (!used) {
                healthInfo.put(moduleName, "UNKNOWN");
            }
        }
        // Here the map itself is the entity, so its JSON comes from the JAX-RS body writer, not
        // from fastjson as in the methods above.
        return Response.ok(healthInfo).build();
    }

}
