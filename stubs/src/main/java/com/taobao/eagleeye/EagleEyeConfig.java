/*
 * Stand-in for com.taobao.eagleeye.EagleEyeConfig: keeps the app and global configs it is sent,
 * and writes each to the self log.
 */
package com.taobao.eagleeye;

public class EagleEyeConfig {

    private static volatile String appConfig;

    private static volatile String globalConfig;

    public static void updateAppConfig(String config) {
        appConfig = config;
        EagleEye.selfLog("[INFO] app config updated: " + config);
    }

    public static void updateGlobalConfig(String config) {
        globalConfig = config;
        EagleEye.selfLog("[INFO] global config updated: " + config);
    }

    public static String getAppConfig() {
        return appConfig;
    }

    public static String getGlobalConfig() {
        return globalConfig;
    }
}
