package com.taobao.tomcat.monitor.rest.classloader;

/**
 * Where a class or jar was found.
 */
public class JarLocation {

    private String location;

    public JarLocation(String location) {
        // Set only here; there is no setter.
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
