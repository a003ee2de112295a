/*
 * Serves version information about the host container over HTTP at /version/pandora, as JSON, HTML
 * or plain text. Both handlers build the same VersionInfo through getVersionInfo. That method asks
 * the injected context for a HostInfoService and copies from it the versions, the project name,
 * the package time and the details of each deployed module. The plain-text handler formats that
 * object with HelpFormatter and then appends the properties from ServerInfo.
 */
package com.taobao.tomcat.monitor.rest.pandora;

import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.hostinfo.HostInfoService;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.rest.tomcat.ServerInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/version/pandora")
@Api(value = "version")
public class PandoraVersionResource {
	
	@Inject
	private PandoraContext context;
	
	/**
	 * The JSON type carries qs=0.1, so JAX-RS content negotiation prefers HTML when a client
	 * accepts both; either way the same VersionInfo is returned for a provider to render.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML })
	@ApiOperation(value = "View pandora version info.")
	public VersionInfo getVersionAsJson() {
		return getVersionInfo();
	}
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getVersionAsPlainText() {
		StringBuilder sb = new StringBuilder();
		
		String textProfile = HelpFormatter.format(getVersionInfo(), "Pandora version");
		sb.append(textProfile);
		// The plain-text output lists the Pandora version block first, then the plugin versions
		// block, read from the sar's version.properties.
		textProfile = HelpFormatter.format(ServerInfo.getProps(), "Pandora Plugin versions");
		sb.append(textProfile);
		
		return Response.ok(sb.toString(), MediaType.TEXT_PLAIN_TYPE).build();
	}
	
	private VersionInfo getVersionInfo() {
		VersionInfo versionInfo = new VersionInfo();
		HostInfoService hostInfoService = context.getContext().getService(HostInfoService.class);
		// Without the host info service the VersionInfo defaults are returned with an empty module
		// list, so the endpoint still answers.
		if (hostInfoService == null) {
			return versionInfo;
		}
		versionInfo.setSarVersion(hostInfoService.getSarVersion());
		versionInfo.setPandoraVersion(hostInfoService.getPandoraVersion());
		versionInfo.setProjectName(hostInfoService.getProjectName());
		versionInfo.setPackageTime(hostInfoService.getPackageTime().getTime());
		List<ModuleInfo> modules = new ArrayList<ModuleInfo>();
		// One ModuleInfo is added per module the context reports, with the module state stored as
		// its enum constant name.
		for (Module module : context.getContext().getModules()) {
			ModuleInfo info = new ModuleInfo();
			info.setDeployTime(module.getDeployTime());
			info.setModuleState(module.getModuleState().name());
			info.setName(module.getName());
			info.setPriority(module.getPriority());
			info.setVersion(module.getVersion());
			modules.add(info);
		}
		versionInfo.setModules(modules);
		return versionInfo;
	}
}
