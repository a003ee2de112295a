/*
 * Answers class loader queries through JMX by reading attributes of, or invoking operations on,
 * each MBean matching "*:type=WebappClassLoader,*". The jar lists and class or jar lookups go
 * through getAttributeAsList or invokeOperationAsList, which merge the results from all matching
 * loaders and log and skip any loader that fails. listResources, showContents and findRepository
 * instead return the first loader's successful answer. getAllJars merges the three jar lists into
 * JarStatus entries tagged with a loaded flag and a Webapp or Pandora type. Apart from constant
 * ObjectNames and names, the class holds no state.
 */
package com.taobao.tomcat.monitor.module.classloader;

import com.taobao.tomcat.monitor.framework.annotation.MonitorModule;
import com.taobao.tomcat.monitor.rest.classloader.JarStatus;
import com.taobao.tomcat.monitor.util.JMXUtils;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.StringUtils;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jvnet.hk2.annotations.Service;

@Service
@MonitorModule(value = "ClassLoaderMonitor")
public class ClassLoaderMonitorImpl implements ClassLoaderMonitor {

    /**
     * ObjectName of Catalina
     */
    private final static ObjectName SERVER = JMXUtils.createObjectName("Catalina:type=Server");

    /**
     * ObjectName of WebappClassLoader
     */
    private final static ObjectName LOADER = JMXUtils.createObjectName("*:type=WebappClassLoader,*");
    
    /**
     * The jarfiles searched at local repositories
     */
    private static final String WEBAPP_LOADED_JARS_ATTRIBUTE = "webappLoadedJars";

    /**
     * The jarfiles who can't be handled by jvm
     */
    private static final String WEBAPP_UNLOADED_JARS_ATTRIBUTE = "webappUnloadedJars";

    /**
     * The jarFiles loaded by pandora classloader
     */
    private static final String PANDORA_JARS_ATTRIBUTE = "pandoraJars";
    
    /**
     * opertation result type is java.lang.String
     */
    private static final String GET_CLASS_LOCATIONS_OPERATION = "getClassLocations";
    
    /**
     * Return the given jarName's locations.
     */
    private static final String GET_JAR_LOCATIONS_OPERATION = "getJarLocations";
    
    /**
     * Operation names invoked on each loader MBean, each with a signature of a single
     * java.lang.String.
     */
    private static final String LIST_RESOURCES = "listResources";
    
    private static final String GET_CONTENTS = "getContent";

    /**
     * webappClassLoader
     */
    private static final ObjectName CLASSLOADER = JMXUtils.createObjectName("*:type=WebappClassLoader,*");

    /**
     * repositories attributes.
     */
    private final static String REPOSITORIES_ATTRIBUTE = "URLs";


    /*
     * (non-Javadoc)
     * 
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#getAllJars()
     */
    @Override
    public List<JarStatus> getAllJars() {
        // Entries come in a fixed order: loaded webapp jars, unloaded webapp jars, then Pandora
        // jars. Each list re-queries every loader, so a failing loader just leaves fewer entries
        // and no exception reaches the caller.
        List<JarStatus> result = new LinkedList<JarStatus>();
        for (String jar : getWebappLoadedJars()) {
            result.add(new JarStatus(jar, true, WEBAPP_TYPE));
        }

        for (String jar : getWebappUnloadedJars()) {
            result.add(new JarStatus(jar, false, WEBAPP_TYPE));
        }

        for (String jar : getPandoraJars()) {
            result.add(new JarStatus(jar, true, PANDORA_TYPE));
        }

        return result;
    }



    /*
     * (non-Javadoc)
     * 
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#getWebappLoadedJars()
     */
    @Override
    public List<String> getWebappLoadedJars() {
        return getAttributeAsList(WEBAPP_LOADED_JARS_ATTRIBUTE);
    }



    /*
     * (non-Javadoc)
     * 
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#getWebappUnloadedJars()
     */
    @Override
    public List<String> getWebappUnloadedJars() {
        return getAttributeAsList(WEBAPP_UNLOADED_JARS_ATTRIBUTE);
    }



    /*
     * (non-Javadoc)
     * 
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#getPandoraJars()
     */
    @Override
    public List<String> getPandoraJars() {
        return getAttributeAsList(PANDORA_JARS_ATTRIBUTE);
    }



    /*
     * (non-Javadoc)
     * 
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#locateClass(java.lang.String)
     */
    @Override
    public List<String> locateClass(String className) {
        // A null name returns an immutable empty list without touching JMX; an empty string is
        // still passed to the MBeans.
        if (className == null) {
            return Collections.emptyList();
        } else {
            return invokeOperationAsList(GET_CLASS_LOCATIONS_OPERATION, new Object[] {className});
        }
    }

    /**
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#locateJar(String)
     */
    @Override
    public List<String> locateJar(String jarName) {
        if (jarName == null) {
            return Collections.emptyList();
        } else {
            return invokeOperationAsList(GET_JAR_LOCATIONS_OPERATION, new Object[] {jarName});
        }

    }

    /**
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#listResources(java.lang.String)
     */
    @Override
    public Map<String, Object[]> listResources(String path) {
        // A blank path is normalised to "" before it is passed as the single String argument.
        if (StringUtils.isBlank(path)) {
            path = "";
        }
        ObjectName[] classLoaders =
                JMXUtils.getObjectNames(CLASSLOADER);
        MBeanServer mbeanServer = JMXUtils.getMBeanServer();

        // Returns the map from the first loader whose invoke succeeds, in the order JMXUtils
        // returns the names, so with several web apps only one loader's resources are listed; an
        // empty map means no loader answered.
        for (ObjectName classLoader : classLoaders) {
            try {
                return (Map<String, Object[]>) mbeanServer.invoke(classLoader, LIST_RESOURCES, new String[] {path},
                        new String[] {"java.lang.String"});
            } catch (Exception e) {
                LoggerProvider.LOGGER.error("ClassLoaderMonitor", "issue occurs when executing {}.", LIST_RESOURCES, e);
            }
        }
        return Collections.emptyMap();
    }



    /**
     * @see com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor#showContents(java.lang.String)
     */
    @Override
    public byte[] showContents(String path) {
        ObjectName[] classLoaders =
                JMXUtils.getObjectNames(CLASSLOADER);
        MBeanServer mbeanServer = JMXUtils.getMBeanServer();

        for (ObjectName classLoader : classLoaders) {
            try {
                // Same first-success rule as listResources, but the fallback is null rather than
                // an empty value, so callers must handle null when no loader answers.
                return (byte[]) mbeanServer.invoke(classLoader, GET_CONTENTS, new String[] {path},
                        new String[] {"java.lang.String"});
            } catch (Exception e) {
                LoggerProvider.LOGGER.error("ClassLoaderMonitor", "issue occurs when executing {}.", GET_CONTENTS, e);
            }
        }
        return null;
    }

    /**
     * Find repository from WebappClassLoader.
     * 
     * @return
     */
    public String findRepository() {
        // LOADER uses the same pattern as CLASSLOADER, so this walks the same set of loader
        // MBeans.
        ObjectName[] loaders = JMXUtils.getObjectNames(LOADER);
        MBeanServer mbeanServer = JMXUtils.getMBeanServer();

        for (ObjectName loader : loaders) {
            try {
                URL[] repositories =
                        (URL[]) mbeanServer.getAttribute(loader, REPOSITORIES_ATTRIBUTE);
                // Only the first URL of the first loader that has any URLs is used; for example,
                // "file:/opt/app/WEB-INF/classes/" becomes "/opt/app/", while a URL without the
                // "file:" prefix keeps its scheme.
                if (repositories != null && repositories.length > 0) {
                    String webBase = repositories[0].toString();
                    if (webBase.startsWith("file:")) {
                        webBase = webBase.substring("file:".length());
                    }
                    if (webBase.endsWith("WEB-INF/classes/")) {
                        webBase =
                                webBase.substring(0,
                                        webBase.length() - "WEB-INF/classes/".length());
                    }
                    return webBase;
                }
            } catch (Exception e) {
                LoggerProvider.LOGGER.error("ClassLoaderMonitor", "get {} from {} failed.",
                        REPOSITORIES_ATTRIBUTE, loader, e);
            }
        }

        return null;
    }

    /**
     * Concatenates the String[] attribute of every loader into one list; duplicates across loaders
     * are kept. A read that throws, including a null value reaching Arrays.asList, is logged, and
     * that loader adds nothing.
     */
    private List<String> getAttributeAsList(String attribute) {
        ObjectName[] classLoaders =
                JMXUtils.getObjectNames(CLASSLOADER);
        MBeanServer mbeanServer = JMXUtils.getMBeanServer();

        List<String> resultList = new ArrayList<String>();
        for (ObjectName classLoader : classLoaders) {
            try {
                String[] usedJars = (String[]) mbeanServer.getAttribute(classLoader, attribute);
                resultList.addAll(Arrays.asList(usedJars));
            } catch (Exception e) {
                LoggerProvider.LOGGER.error("ClassLoaderMonitor", "get {} from {} failed.",
                        attribute, classLoader, e);
            }
        }
        return resultList;
    }
    
    /**
     * The signature is fixed to one java.lang.String, so parameters must hold exactly one String;
     * results from all loaders are appended in loader order, and duplicates are kept.
     */
    private List<String> invokeOperationAsList(String operation, Object[] parameters) {
        ObjectName[] classLoaders =
                JMXUtils.getObjectNames(CLASSLOADER);
        MBeanServer mbeanServer = JMXUtils.getMBeanServer();

        List<String> resultList = new ArrayList<String>();
        for (ObjectName classLoader : classLoaders) {
            try {
                String[] locations = (String[]) mbeanServer.invoke(
                        classLoader,
                        operation,
                        parameters,
                        new String[] {"java.lang.String"});
                // A null result from a loader is skipped, so the search continues with the
                // remaining loaders instead of stopping.
                if (locations != null) {
                    resultList.addAll(Arrays.asList(locations));
                }
                // keep searching
            } catch (Exception e) {
                LoggerProvider.LOGGER.error("ClassLoaderMonitor",
                        "issue occurs when executing {}.", operation, e);
            }
        }
        return resultList;
    }
    
    
    /**
     * Get the version of tomcat.
     * 
     * @return
     */
    @Deprecated
    private static int getTomcatVersion() {
        // Reads "serverInfo" from the platform MBean server and maps its version marker: "Apache
        // Tomcat/7.0.56" contains "/7." and gives 7, and "/8." gives 8. Any other text, or any of
        // the listed JMX exceptions, gives -1.
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            String version = (String) mbeanServer.getAttribute(SERVER, "serverInfo");
            if(version.contains("/7.")) {
                // tomcat7
                return 7;
            } else if (version.contains("/8.")) {
                return 8;
            } else {
                return -1;
            }
        } catch (MBeanException | AttributeNotFoundException | InstanceNotFoundException
                | ReflectionException e) {
            // ignore
        }

        return -1;
    }
}
