/*
 * Reports where the injected classLoaderMonitor finds a class, or failing that a jar, under
 * /classloader/locate, as JSON or HTML from one method and plain text from the other. When both
 * class and jar are given, only the class is looked up. The two methods differ on missing input:
 * the JSON one throws, while the plain-text one still answers.
 */
package com.taobao.tomcat.monitor.rest.classloader;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.util.StringUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The resource to locate jars or classes.
 */
@Path("/classloader/locate")
@Api(value = "classloader")
public class ClassLoaderLocateResource extends ClassLoaderResourceSupport {

	@GET
	@Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML,})
    @ApiOperation(value = "Identify the location where the given class/jar is loaded.",
            extensions = @Extension(name = "arthas", properties = {@ExtensionProperty(name = "columnWeights", value = "1, 5")}),
            response = JarLocation.class, responseContainer = "List")
    public Response getLocationsAsJson(@ApiParam(value = "full qualified class name that need to be identified", required = true) @QueryParam("class") String className,
                                       @ApiParam(value = "the jar file name that need to be identified") @QueryParam("jar") String jarName) {
		this.checkIfMBeanPresent();
		// isNotBlank treats a whitespace-only class as absent, so the jar is tried next; the
		// plain-text method below only checks for empty.
		if (StringUtils.isNotBlank(className)) {
			List<String> locations = this.classLoaderMonitor.locateClass(className);
			List<JarLocation> jarLocations = new ArrayList<JarLocation>();
			for (String location : locations) {
				jarLocations.add(new JarLocation(location));
			}
			return Response.ok(jarLocations).build();
		} else if (StringUtils.isNotBlank(jarName)) {
			List<String> locations = this.classLoaderMonitor.locateJar(jarName);
			List<JarLocation> jarLocations = new ArrayList<JarLocation>();
			for (String location : locations) {
				jarLocations.add(new JarLocation(location));
			}
			return Response.ok(jarLocations).build();
		}
		// Reached when both parameters are null, empty or blank.
		throw new IllegalArgumentException("neither parameter 'class' nor parameter 'jar' is given.");
	}

	@GET
	@Produces({MediaType.TEXT_PLAIN})
	public Response getLocationsAsPlainText(@QueryParam("class") String className, @QueryParam("jar") String jarName) {
		this.checkIfMBeanPresent();

		StringBuilder sb = new StringBuilder();

		List<String> resultList = null;
		// A value of only spaces passes this check and is looked up as given, unlike in the JSON
		// method.
		if (className != null && className.length() > 0) {
			sb.append("Find loaded class in :").append("\n");
			resultList = this.classLoaderMonitor.locateClass(className);
		} else if (jarName != null && jarName.length() > 0) {
			sb.append("Find jars :").append("\n");
			resultList = this.classLoaderMonitor.locateJar(jarName);
		}
		// If neither parameter is set, resultList is still null here and no header line has been
		// appended.
		String content = HelpFormatter.format(resultList);
		sb.append(content);

		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN).build();
	}

}
