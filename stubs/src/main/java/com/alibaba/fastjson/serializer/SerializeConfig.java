/*
 * Stand-in for com.alibaba.fastjson.serializer.SerializeConfig: the serializers that the JSON
 * stand-in uses for the classes they were put in for.
 */
package com.alibaba.fastjson.serializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializeConfig {

    public static final SerializeConfig globalInstance = new SerializeConfig();

    private final Map<Type, ObjectSerializer> serializers = new ConcurrentHashMap<Type, ObjectSerializer>();

    public void put(Type type, ObjectSerializer serializer) {
        serializers.put(type, serializer);
    }

    public ObjectSerializer get(Type type) {
        return serializers.get(type);
    }
}
