package com.taobao.tomcat.monitor.rest.pandora;

import com.taobao.tomcat.monitor.framework.util.HelpFormatter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/version/pandora")
@Api(value = "version")
public class PandoraVersionResoure {
	
	
	/**
	 * The holder class defers building VersionInfo until the first request. JVM class
	 * initialization then builds it only once, even with concurrent requests.
	 */
	private static class Holder
	{
		static final VersionInfo versionInfo = new VersionInfo();
	};
	
	@GET
    @Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML})
	@ApiOperation(value = "View pandora version info.")
	public VersionInfo getVersionAsJson(){
		return Holder.versionInfo;
    }
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getVersionAsPlainText() {
		StringBuilder sb = new StringBuilder();
		
		String textProfile = HelpFormatter.format(Holder.versionInfo, "Pandora version");
		sb.append(textProfile);
		// The plain-text output lists the Pandora version block first, then the plugin versions
		// block.
		textProfile = HelpFormatter.format(Holder.versionInfo.getPluginProperty(), "Pandora Plugin versions");
		sb.append(textProfile);
		
		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN_TYPE).build();
	}

}
