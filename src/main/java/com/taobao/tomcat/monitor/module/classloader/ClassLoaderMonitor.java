package com.taobao.tomcat.monitor.module.classloader;

import com.taobao.tomcat.monitor.rest.classloader.JarStatus;

import java.util.List;
import java.util.Map;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ClassLoaderMonitor {
    /**
     * Values stored under TYPE that tell which class loader a jar belongs to.
     */
    static final String WEBAPP_TYPE = "Webapp";
    static final String PANDORA_TYPE = "Pandora";
    static final String TYPE = "type";
    static final String PATH = "path";
    static final String JAR_INFO_LIST = "JAR_INFO_LIST";
    static final String JAR_INFO = "JAR_INFO";

    /**
     * get all jars who are read by classloaders
     * 
     * @return
     */
    public List<JarStatus> getAllJars();

    /**
     * used by WebappClassLoader
     * 
     * @return
     */
    public List<String> getWebappLoadedJars();

    /**
     * extracted by WebappClassLoader
     * 
     * @return
     */
    public List<String> getWebappUnloadedJars();

    /**
     * used by pandoraClassLoader
     * 
     * @return
     */
    public List<String> getPandoraJars();

    /**
     * get jar locations of the given classname who are read by classloader
     * 
     * @param className
     * @return
     */
    public List<String> locateClass(String className);

    /**
     * get jar locations of the given jar name who are read by classloader.
     * 
     * @param jarName
     * @return
     */
    public List<String> locateJar(String jarName);

    /**
     * list all resources which can be read by one classloader.
     * 
     * @param path
     * @return
     */
    public Map<String, Object[]> listResources(String path);

    /**
     * fetch contents of given resource path.
     * 
     * @param path
     * @return
     */
    public byte[] showContents(String path);

    /**
     * Returns the web application base path taken from the first WebappClassLoader repository, or
     * null if none is found.
     */
    public String findRepository();
}
