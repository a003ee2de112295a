/*
 * Builds one map that describes the running JVM: its system properties, environment variables and
 * startup arguments, plus a few kernel limits read from /proc on Linux. Each property value,
 * environment value and the value part of each key=value argument goes through one shared
 * Sanitizer, which is given both the name and the value. The map is returned as JSON under the
 * keys systemProperties, systemEnvironment, vmArguments and, on Linux only, osConfig.
 */
package com.taobao.tomcat.monitor.rest.config;

import com.taobao.tomcat.monitor.util.FileUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * JVM system related REST resource
 */
@Path("/env")
public class SystemEnvResource {
	/**
	 * Each path is read as one file, and the path itself is the key of its entry in the osConfig
	 * map.
	 */
	private static String[] osConfigs = {"/proc/sys/fs/file-max",
		"/proc/sys/net/core/somaxconn",
		"/proc/sys/net/ipv4/tcp_max_syn_backlog"};
	
    /**
     * This is a single static instance, and every request uses it.
     */
    private static Sanitizer sanitizer = new Sanitizer();
    
    @GET
    @Produces({ MediaType.APPLICATION_JSON +";qs=0.1" })
    public Map<String, Object> getSystemPropertyAsJson() {
    	// The outer map is a HashMap, so the order of its four sections in the JSON is not fixed.
    	Map<String, Object> result = new HashMap<String, Object>();

    	// A LinkedHashMap keeps the values in the order the names were visited.
    	Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (String name : System.getProperties().stringPropertyNames()) {
            properties.put(name, sanitizer.sanitize(name, System.getProperty(name)));
        }
        result.put("systemProperties", properties);

        Map<String, Object> envs = new LinkedHashMap<String, Object>();
        for (Entry<String, String> entry : System.getenv().entrySet()) {
        	envs.put(entry.getKey(), sanitizer.sanitize(entry.getKey(), entry.getValue()));
        }
        result.put("systemEnvironment", envs);
        
        // An input argument of the form key=value passes its value through the sanitizer as well.
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = new ArrayList<String>();
        for (String argument : runtimeMxBean.getInputArguments()) {
            // The split is at the first '=' only. For example, "-Dfoo=a=b" gives the name "-Dfoo"
            // and the value "a=b", while "-Xmx512m" has no '=' and is added unchanged.
            int eq = argument.indexOf('=');
            arguments.add(eq < 0 ? argument
                    : argument.substring(0, eq + 1) + sanitizer.sanitize(argument.substring(0, eq), argument.substring(eq + 1)));
        }
        result.put("vmArguments", arguments);
        
        // The check is an exact match on "Linux", so any other os.name leaves out the osConfig key
        // entirely.
        if ("Linux".equals(System.getProperty("os.name"))){
            result.put("osConfig", getOperatingSystemConfig());
        }
        
        return result;
    }

    /**
     * Return some operating system configuration in short.
     */
	private Map<String, String> getOperatingSystemConfig() {
		Map<String, String> configs = new HashMap<String, String>();
		for (String config : osConfigs){
			try{
				configs.put(config, FileUtils.readFile(config));
			}catch(Exception e){
				configs.put(config, "N/A");
			}
		}
		
		return configs;
	}
}
