/*
 * Holds the version data the version endpoint returns, with snake_case JSON names set by
 * @JSONField. Every field starts with a placeholder value, so an object that is never filled, as
 * when no host info service exists, still serializes with every field present.
 */
package com.taobao.tomcat.monitor.rest.pandora;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class VersionInfo{
	
    @JSONField(name = "pandora_version")
    private String             pandoraVersion               = "unknown_pandora_version";

    @JSONField(name = "sar_version")
    private String             sarVersion   = "unknown_sar_version";

    @JSONField(name = "project_name")
    private String             projectName   = System.getProperty("project.name", "unknown_project_name");

    @JSONField(name = "package_time")
    private long             packageTime   = System.currentTimeMillis();

    @JSONField(name = "modules")
    private List<ModuleInfo>   modules              = new ArrayList<ModuleInfo>();

	public String getPandoraVersion() {
		return pandoraVersion;
	}

	public String getSarVersion() {
		return sarVersion;
	}

	public String getProjectName() {
		return projectName;
	}

	public long getPackageTime() {
		return packageTime;
	}

	public List<ModuleInfo> getModules() {
		return modules;
	}

	public void setPandoraVersion(String pandoraVersion) {
		this.pandoraVersion = pandoraVersion;
	}

	public void setSarVersion(String sarVersion) {
		this.sarVersion = sarVersion;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setPackageTime(long packageTime) {
		this.packageTime = packageTime;
	}

	/**
	 * Stores the given list itself in place of the empty default.
	 */
	public void setModules(List<ModuleInfo> modules) {
		this.modules = modules;
	}
    
	
}
