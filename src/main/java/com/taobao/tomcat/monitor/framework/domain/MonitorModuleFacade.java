package com.taobao.tomcat.monitor.framework.domain;

import com.taobao.tomcat.monitor.framework.annotation.MonitorModule;

/**
 * <p>
 * Module facade, implemented for query support.<br>
 * Module name is read from the annotation @MonitorModule of the target.
 * </p>
 */
public class MonitorModuleFacade {

    private Object target;

    private String moduleName;

    private String objectName;

    /**
     * Rejects null before anything else, so every facade holds a non-null target whose class
     * carries a non-blank module name.
     */
    public MonitorModuleFacade(Object target) {
        if (target == null) {
            throw new IllegalArgumentException(
                    "[MonitorModuleFacade] target must not be null.");
        }
        this.target = target;
        Class<?> clazz = target.getClass();

        // 1. moduleName
        processMonitorModule(clazz);
    }

    /**
     * Derives moduleName and objectName from the class annotation; for a value "jvm" the object
     * name becomes "com.alibaba.taobao.tomcat.monitor:type=jvm".
     */
    private void processMonitorModule(Class<?> clazz) {
        MonitorModule monitorModule = clazz.getAnnotation(MonitorModule.class);
        // A target class without the annotation is rejected the same way as a null target, with
        // the same message.
        if (monitorModule == null) {
            throw new IllegalArgumentException(
                    "[MonitorModuleFacade] target must not be null.");
        }
        moduleName = monitorModule.value();
        // Whitespace-only names such as "  " count as blank and are rejected.
        if (moduleName == null || moduleName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "[MonitorModuleFacade] name must not be blank.");
        }
        // The module name goes into the object name as it stands, without quoting.
        objectName = "com.alibaba.taobao.tomcat.monitor" + ":type=" + moduleName;
    }

    /**
     * Only interfaces declared directly on the class are checked, matched by a name ending in
     * MBean or MXBean.
     */
    private void validateMBean(Class<?> clazz) {
        boolean match = false;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null && interfaces.length != 0) {
            for (Class<?> interfaceClazz : interfaces) {
                if (interfaceClazz.getName().endsWith("MBean")
                        || interfaceClazz.getName().endsWith("MXBean")) {
                    match = true;
                    break;
                }
            }
        }

        if (!match) {
            throw new IllegalArgumentException(
                    "[MonitorModuleFacade] target must implements MBean or MXBean.");
        }
    }

    /**
     * Getter method for property target.
     * 
     * @return property value of target
     */
    public Object getTarget() {
        return target;
    }

    /**
     * Getter method for property moduleName.
     * 
     * @return property value of moduleName
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Getter method for property objectName.
     * 
     * @return property value of objectName
     */
    public String getObjectName() {
        return objectName;
    }


    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "MonitorModuleFacade [target=" + target + ", moduleName=" + moduleName + ", objectName=" + objectName + "]";
    }

}
