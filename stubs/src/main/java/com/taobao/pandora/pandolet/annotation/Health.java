/*
 * Stand-in for com.taobao.pandora.pandolet.annotation.Health of the com.taobao.pandora plug-in
 * container, which cannot be had: marks the one service method a health check calls.
 */
package com.taobao.pandora.pandolet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Health {
}
