package com.taobao.tomcat.monitor.util;

/**
 * 各种常量
 */
public interface Constants {

	/** JSON quality source*/
	public static String DEFAULT_JSON_QUALITY_SOURCE = "0.1";

	/** JSON media type with quality source */
	public static String PRODUCE_JSON_WITH_QUALITY_SOURCE = "application/json" + ";qs="
			+ DEFAULT_JSON_QUALITY_SOURCE;
	
	/** CommandProvider name */
	public static final String COMMAND_PROVIDER = "commandProvider";
}
