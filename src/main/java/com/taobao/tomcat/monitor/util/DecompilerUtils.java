/*
 * Holds one method that ignores both arguments and always returns a fixed message saying the
 * feature was removed and naming another tool to use.
 */
package com.taobao.tomcat.monitor.util;

/**
 * 反编译
 * 
 */
public class DecompilerUtils {

	@Deprecated
	public static String decompileClass(String pathToClass, String className) {
		return "De-compilation failed, because this feature has been removed. " +
				"Please use Arthas's jad command instead. " +
				"For more details, please refer to: " +
				"http://gitlab.example/middleware-container/arthas/wikis/cmds/jad"; 
	}
}
