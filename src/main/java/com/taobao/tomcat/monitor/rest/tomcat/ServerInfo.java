/*
 * Reads the pandora and sar version strings once, at class load, from version.properties in the
 * directory named by the pandora_path system property, and serves them through static getters. The
 * getters also return the project.name property and the file's modification time. Any failure
 * while reading is swallowed, so the versions fall back to placeholder strings while props and
 * packageTime stay null.
 */
package com.taobao.tomcat.monitor.rest.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class ServerInfo {

    private static String pandoraVersion = null;
    private static String sarVersion = null;
    private static String projectName = null;
    private static Date packageTime = null;
    private static Properties props = null;

    static {
        InputStream is = null;
        try {
            // If pandora_path is unset, File(null, name) resolves version.properties against the
            // working directory.
            File file = new File(System.getProperty("pandora_path"), "version.properties");

            is = new FileInputStream(file);
            props = new Properties();
            props.load(is);
            // The finally block also calls close on this stream, so it is closed twice on the
            // success path.
            is.close();

            pandoraVersion = props.getProperty("pandora");
            sarVersion = props.getProperty("sar");
            // packageTime is only set after the file was opened and parsed, so it stays null
            // whenever loading failed.
            packageTime = new Date(file.lastModified());
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        // The placeholders apply both when loading failed and when the key is simply absent from
        // the file.
        if (pandoraVersion == null) {
            pandoraVersion = "unknow_pandora_version";
        }
        if (sarVersion == null) {
            sarVersion = "unknow_sar_version";
        }
        projectName = System.getProperty("project.name", "unknow_project_name");
    }

    /**
     * Returns null if loading failed; otherwise the shared static Properties instance itself.
     */
    public static Properties getProps() {
        return props;
    }

    public static String getPandoraVersion() {
        return pandoraVersion;
    }

    public static String getSarVersion() {
        return sarVersion;
    }

    public static String getProjectName() {
        return projectName;
    }

    public static Date getPackageTime() {
        return packageTime;
    }

}
