package com.taobao.tomcat.monitor.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injects a field or setter from the named properties file, keyed by
 * {@code <implementation class>.<property>}; see PropertyInjectResolver.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyInject {

    // The properties file the value is read from; the key inside it is class name and property
    // name.
    String properties();
}
