/*
 * Declares, as an HK2 contract, the management operations for inspecting class loading: jar
 * listings in several groups, finding where a class or jar comes from, listing a directory's
 * resources, reading a path's bytes and finding a repository.
 */
package com.taobao.tomcat.monitor.module.classloader;

import java.util.List;
import java.util.Map;

import javax.management.openmbean.TabularData;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ClassLoaderMonitorMBean {

	/**
	 * JAR_INFO and JAR_INFO_LIST name the row and table open types that
	 * ClassLoaderMonitorMBeanHelper builds; PATH and TYPE are the two String items of each row.
	 */
	static final String JAR_INFO = "JAR_INFO";
	static final String JAR_INFO_LIST = "JAR_INFO_LIST";

	static final String PATH = "path";
	static final String TYPE = "type";

	public TabularData getAllJars();

	public List<String> getWebappLoadedJars();

	public List<String> getWebappUnloadedJars();

	public List<String> getPandoraJars();

	public List<String> locateClass(String className);

	public List<String> locateJar(String jarName);

	public Map<String, Object[]> listResources(String dir);

	public byte[] showContents(String path);
	
	public String findRepository();

}
