/*
 * Lists, at /sar/export, the classes each module exports, as one ModuleExportInfo per module name.
 * A module parameter that names a known module limits the lookup to that module. A className
 * parameter then keeps only the classes whose names contain it as a substring.
 */
package com.taobao.tomcat.monitor.rest.sar;

import com.taobao.tomcat.monitor.framework.PandoraContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/sar/export")
public class ExportResource {

	@Inject
	private PandoraContext context;
	
	@GET
    @Produces({MediaType.APPLICATION_JSON + ";qs=0.1",  MediaType.TEXT_HTML})
    public Response list(@QueryParam("module")String module,@QueryParam("className")String className) {
		//key:moduleName,value:exportclasses
		Map<String,ModuleExportInfo> classes = new HashMap<String,ModuleExportInfo>();
		//没有module或者不存在的module,那就查找所有的module
		if(!context.getModuleNames().contains(module)){
			module=null;
		}
		//module指定，查询module的
		if(module!=null&&!module.trim().isEmpty()){
			//module现将所有的模块初始化好
			for(String moduleName:context.getModuleNames()){
				classes.put(moduleName, new ModuleExportInfo(moduleName,null));
			}
			// The other modules stay in the result with no class list, so they show an empty
			// exportClasses array.
			classes.put(module, new ModuleExportInfo(module,context.getSharedClassService().getSharedClassList(module)));
		}else{
			//指定module不存在，或者没指定,那就查找所有的module
			for(String moduleName:context.getModuleNames()){
				List<Class<?>> clazzs = context.getSharedClassService().getSharedClassList(moduleName);
				classes.put(moduleName, new ModuleExportInfo(moduleName,clazzs));
			}
		}
		
		if(className!=null&&!className.trim().isEmpty()){
			for(String moduleName:classes.keySet()){
				List<Class<?>> newClazzs = new ArrayList<Class<?>>();
				ModuleExportInfo moduleExportInfo = classes.get(moduleName);
				// Modules that were not looked up have a null list; skipping them leaves their
				// empty entries unchanged.
				if(moduleExportInfo.getClazzs()==null){
					continue;
				}
				for(Class<?> clazz:moduleExportInfo.getClazzs()){
					if(clazz.getName().contains(className)){
						newClazzs.add(clazz);
					}
				}
				// Replacing the value of an existing key while iterating keySet is not a
				// structural change to the HashMap, so it does not break the loop.
				classes.put(moduleName, new ModuleExportInfo(moduleName,newClazzs));
			}
		}
		
		return Response.ok(classes.values()).build();
	}
	
	
}
