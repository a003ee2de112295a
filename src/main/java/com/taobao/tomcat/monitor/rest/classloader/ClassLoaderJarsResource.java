/*
 * Serves the list of webapp jars at /classloader/jars, as JSON or HTML from one method and as
 * plain text from the other, both read from the injected classLoaderMonitor. The type query
 * parameter picks the jars the webapp class loader loaded, the ones it did not, or, for any other
 * value or none, all jars. Each method checks that the monitor is present before any lookup.
 */
package com.taobao.tomcat.monitor.rest.classloader;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/classloader/jars")
@Api(value = "classloader")
public class ClassLoaderJarsResource extends ClassLoaderResourceSupport {

	/**
	 * The qs=0.1 source quality ranks JSON below HTML in JAX-RS content negotiation, so a client
	 * accepting both equally gets HTML.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML,})
    @ApiOperation(value = "Get a list of all jar files under WEB-INF/lib",
            extensions = @Extension(name = "arthas", properties = {@ExtensionProperty(name = "columnWeights", value = "2, 4, 1, 1")}),
            response = JarStatus.class, responseContainer = "List")
    public Response checkClassLoaderJarsAsJson(@ApiParam(value = "type of jars, can be loaded/unloaded/all", defaultValue = "all") @DefaultValue("all") @QueryParam("type") String type) {
		this.checkIfMBeanPresent();

		List<JarStatus> allJarStatus = new ArrayList<JarStatus>();

		// Matching here is case-sensitive, so type=LOADED falls through to all jars, while the
		// plain-text method treats it as loaded.
		if ("loaded".equals(type)) {
			for (String jar : this.classLoaderMonitor.getWebappLoadedJars()) {
				// Only the loaded flag differs between the two lists; both are labelled as coming
				// from the webapp.
				allJarStatus.add(new JarStatus(jar, true, "Webapp"));
			}
		} else if ("unloaded".equals(type)) {
			for (String jar : this.classLoaderMonitor.getWebappUnloadedJars()) {
				allJarStatus.add(new JarStatus(jar, false, "Webapp"));
			}
		} else {
			allJarStatus.addAll(this.classLoaderMonitor.getAllJars());
		}

		return Response.ok(allJarStatus).build();
	}

	@GET
	@Produces({MediaType.TEXT_PLAIN})
	public Response checkClassLoaderJarsAsPlainText(@DefaultValue("all") @QueryParam("type") String type) {
		this.checkIfMBeanPresent();

		StringBuilder sb = new StringBuilder();

		List<String> resultList = null;
		String content = null;
		if ("loaded".equalsIgnoreCase(type)) {
			sb.append("Loaded by WebappClassLoader:").append("\n");
			resultList = this.classLoaderMonitor.getWebappLoadedJars();
			content = HelpFormatter.format(resultList);
		} else if ("unloaded".equalsIgnoreCase(type)) {
			sb.append("Unloaded by WebappClassLoader:").append("\n");
			resultList = this.classLoaderMonitor.getWebappUnloadedJars();
			content = HelpFormatter.format(resultList);
		} else {
			// All jars arrive as JarStatus objects rather than strings, so they go through
			// formatObjectList instead of format.
			sb.append("All jars can find:").append("\n");
			List<JarStatus> allJars = this.classLoaderMonitor.getAllJars();
			content = HelpFormatter.formatObjectList(allJars);
		}
		sb.append(content);

		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();
	}

}
