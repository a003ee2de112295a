/*
 * Stand-in for com.taobao.pandora.pandolet.annotation.Parameter of the com.taobao.pandora plug-in
 * container, which cannot be had: marks the name a service method's parameter is called by.
 */
package com.taobao.pandora.pandolet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    String description() default "";
}
