/*
 * Collects server and runtime facts for the version endpoint. Operating system, JVM and catalina
 * directory values come from system properties when an instance is created, and are null where a
 * property is unset. Server facts come from the first MBean matching the Server pattern; if
 * nothing matches, or a read fails, the default text stays. fastjson writes each field under the
 * snake_case name in its JSONField annotation.
 */
package com.taobao.tomcat.monitor.rest.tomcat;

import com.alibaba.fastjson.annotation.JSONField;
import com.taobao.tomcat.monitor.util.JMXUtils;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class VersionInfo {
	/**
	 * The * domain lets the pattern match a Server MBean registered under any domain.
	 */
	private static final ObjectName server = JMXUtils.createObjectName("*:type=Server");
	private static final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	
	@JSONField(name="server_info")
	private String serverInfo = "Unknown server info.";
	@JSONField(name="server_built")
	private String serverBuilt = "Unknown server built.";
	@JSONField(name="server_number")
	private String serverNumber = "Unknown server number.";
	
	@JSONField(name="production_mode")
	private boolean productionMode = true;
	
	@JSONField(name="os_name")
	private String osName = System.getProperty("os.name");
	@JSONField(name="os_version")
	private String osVersion = System.getProperty("os.version");
	@JSONField(name="architecture")
	private String architecture = System.getProperty("os.arch");
	
	@JSONField(name="java_home")
	private String javaHome = System.getProperty("java.home");
	@JSONField(name="jvm_version")
	private String jvmVersion = System.getProperty("java.runtime.version");
	@JSONField(name="jvm_vendor")
	private String jvmVendor = System.getProperty("java.vm.vendor");
	
	@JSONField(name="catalina_base")
	private String catalinaBase = System.getProperty("catalina.base");
	@JSONField(name="catalina_home")
	private String catalinaHome = System.getProperty("catalina.home");
	
	/**
	 * Field initializers have already run by this point. An early return or a caught failure
	 * therefore leaves the default or property value in place.
	 */
	public VersionInfo() {
		ObjectName[] names = JMXUtils.getObjectNames(server);
		if (names.length == 0) return;
		
		// When several domains hold a Server MBean, only the first returned name is read.
		ObjectName on = names[0];
		// Each attribute read has its own try block, so one failure does not lose the others.
		try {
			serverInfo = (String)mbeanServer.getAttribute(on, "serverInfo");
		} catch (Exception e) {
			LoggerProvider.LOGGER.warn("Error getting server info: ", e);
		}
		
		try {
			// A null or non-Boolean attribute throws here while unboxing or casting. The catch
			// handles it, and productionMode stays true.
			productionMode = (Boolean)mbeanServer.getAttribute(on, "productionMode");
		} catch (Exception e) {
			LoggerProvider.LOGGER.warn("Error getting production mode: ", e);
		}
		
		try {
			serverBuilt = (String)mbeanServer.getAttribute(on, "serverBuilt");
		} catch (Exception e) {
			LoggerProvider.LOGGER.warn("Error getting server built: ", e);
		}
		
		try {
			serverNumber = (String)mbeanServer.getAttribute(on, "serverNumber");
		} catch (Exception e) {
			LoggerProvider.LOGGER.warn("Error getting server number: ", e);
		}
	}
	
	/**
	 * Only the three server text fields have setters; every other field is fixed at construction.
	 */
	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}
	
	public void setServerBuilt(String serverBuilt) {
		this.serverBuilt = serverBuilt;
	}
	
	public void setServerNumber(String serverNumber) {
		this.serverNumber = serverNumber;
	}
	
	public String getCatalinaBase() {
		return catalinaBase;
	}

	public String getCatalinaHome() {
		return catalinaHome;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public String getServerBuilt() {
		return serverBuilt;
	}

	public String getServerNumber() {
		return serverNumber;
	}

	public boolean isProductionMode() {
		return productionMode;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getArchitecture() {
		return architecture;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public String getJvmVersion() {
		return jvmVersion;
	}

	public String getJvmVendor() {
		return jvmVendor;
	}
}
