/*
 * Stand-in for com.alibaba.fastjson.annotation.JSONField: the JSON name of a property, and whether
 * it is written at all.
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JSONField {

    // Only name and serialize exist here; fastjson's JSONField also has format, ordinal and
    // deserialize, among others.
    String name() default "";

    boolean serialize() default true;
}
