package com.taobao.tomcat.monitor.framework.util;

/**
 * 模块工作模式<br>
 * 大致分为:eagleeye only模式以及其他模式<br>
 */
public class MonitorMode {
    
    // 模式的配置系统属性
    public static final String MODE_PROPERTY_NAME = "com.taobao.tomcat.monitor.mode";
    
    // eagleeye only 模式
    public static final String EAGLEEYE_ONLY = "eagleeye_only";
    
    // 是否是eagleeye only模式
    public static boolean isEagleeyeOnly() {
        // True only when the system property equals "eagleeye_only" exactly; an unset property
        // gives false.
        return EAGLEEYE_ONLY.equals(System.getProperty(MODE_PROPERTY_NAME));
    }

}
