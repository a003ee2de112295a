package com.taobao.tomcat.monitor.rest.classloader;

/**
 * A jar a class loader reads, whether it was loaded, and the type of that class loader.
 */
public class JarStatus {

    /**
     * All three fields are set only in the constructor.
     */
    private String path;

    private boolean loaded;

    /**
     * The type of the class loader that reads the jar.
     */
    private String type;

    public JarStatus(String path, boolean loaded, String type) {
        this.path = path;
        this.loaded = loaded;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    /** a getter rather than isLoaded, so the plain-text table shows it too */
    public boolean getLoaded() {
        return loaded;
    }

    public String getType() {
        return type;
    }
}
