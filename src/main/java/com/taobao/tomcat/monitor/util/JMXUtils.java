package com.taobao.tomcat.monitor.util;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Access to the platform MBean server.
 */
public class JMXUtils {

    /**
     * @throws IllegalArgumentException for a malformed name
     */
    public static ObjectName createObjectName(String name) {
        // Turns the checked exception into an unchecked one that carries the bad name, so callers
        // need no try block.
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** The names matching the pattern; empty, never null, when none do. */
    public static ObjectName[] getObjectNames(ObjectName pattern) {
        // A null query keeps every name the pattern matches, and a null pattern matches all
        // MBeans.
        Set<ObjectName> names = getMBeanServer().queryNames(pattern, null);
        return names.toArray(new ObjectName[names.size()]);
    }

    public static MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
