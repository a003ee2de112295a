/*
 * Describes one exported class: its name, the file its code source points to and, for files under
 * a plugins directory, a path to the class file inside the plugin.
 */
package com.taobao.tomcat.monitor.rest.sar;

import java.io.File;
import java.net.URL;

public class ExportClassInfo {
	private String  name;
	
	private String  jarFile;
	
	private String  path;
	
	public ExportClassInfo(String moduleName,Class<?> clazz){
		this.name = clazz.getName();
		if(clazz.getProtectionDomain()!=null&&clazz.getProtectionDomain().getCodeSource()!=null){
			URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
			// path also stays null for a location outside a plugins directory; a URL path always
			// separates with '/'.
			if(location!=null){
				jarFile = location.getFile();
				int pluginsIndex = jarFile.indexOf("/plugins/");
				if(pluginsIndex >= 0){
					// Adding 9 skips "/plugins/". For example, module mod with file
					// /opt/plugins/mod/lib/a.jar and class a.B gives
					// plugins/mod.jar.plugin/lib/a.jar/a/B.class.
					path =  jarFile.substring(pluginsIndex+9);
					path = "plugins/"+path.replaceFirst(moduleName, moduleName+".jar.plugin").replace(File.separator, "/");
					path = path +"/"+ name.replace(".", "/") +".class" ;
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getJarFile() {
		return jarFile;
	}

	public String getPath() {
		return path;
	}
	
	
}
