/*
 * Stand-in for com.taobao.pandora.pandolet.annotation.Service of the com.taobao.pandora plug-in
 * container, which cannot be had: marks a method that a pandolet request may call.
 */
package com.taobao.pandora.pandolet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Service {
    String description() default "";

    String returnValue() default "";
}
