/*
 * Groups the exported classes of one module for JSON output, turning each given Class into an
 * ExportClassInfo.
 */
package com.taobao.tomcat.monitor.rest.sar;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class ModuleExportInfo {

	private String  name;
	
	private List<ExportClassInfo> exportClasses = new ArrayList<ExportClassInfo>();
	
	@JSONField(serialize=false) 
	private List<Class<?>> clazzs;
	
	public ModuleExportInfo(String moduleName,List<Class<?>> clazzs){
		this.name = moduleName;
		if(clazzs!=null&&!clazzs.isEmpty()){
			for(Class<?> clazz:clazzs){
				exportClasses.add(new ExportClassInfo(moduleName,clazz));
			}
		}
		this.clazzs = clazzs;
	}

	public String getName() {
		return name;
	}

	public List<ExportClassInfo> getExportClasses() {
		return exportClasses;
	}

	public List<Class<?>> getClazzs() {
		return clazzs;
	}
	
	
	
}
