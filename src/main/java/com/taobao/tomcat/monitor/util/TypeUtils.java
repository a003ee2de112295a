package com.taobao.tomcat.monitor.util;

/**
 * Null-to-default helpers so callers can format or add values without null checks.
 */
public class TypeUtils {
	/**
	 * 如果为null，替换为""
	 * 
	 * @param value
	 * @return
	 */
	public static String notNull( String value ) {
		return value == null ? "" : value;
	}
	
	/**
	 * Long如果为null，替换为0
	 * 
	 * @param value
	 * @return
	 */
	public static Long notNull( Long value ) {
		// The literal 0 is boxed to a Long here, so a null input returns 0L.
		return value == null ? 0 : value;
	}
	
	/**
	 * Integer如果为null，替换为0
	 * 
	 * @param value
	 * @return
	 */
	public static Integer notNull( Integer value ) {
		return value == null ? 0 : value;
	}
}
