/*
 * Stand-in for com.taobao.pandora.pandolet.annotation.Metric of the com.taobao.pandora plug-in
 * container, which cannot be had: marks the metric a service method's value is reported as.
 */
package com.taobao.pandora.pandolet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metric {
    String name();
}
