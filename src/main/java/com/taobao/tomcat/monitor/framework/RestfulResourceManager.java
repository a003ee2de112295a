/*
 * Contract for a manager that serves REST resource classes over HTTP on a configurable port.
 */
package com.taobao.tomcat.monitor.framework;

import java.util.Collection;

public interface RestfulResourceManager extends Manager{
    
    void setPort(int port);

    int getPort();

    void addRestResource(String resourceClassName);

    Collection<Class<?>> listRestResources();
}
