/*
 * Stand-in for com.taobao.pandora.pandolet.domain.PandoletSupport of the com.taobao.pandora plug-in
 * container, which cannot be had: the base of a pandolet whose @Service methods are called by name,
 * their parameters converted from the strings a request may carry.
 */
package com.taobao.pandora.pandolet.domain;

import com.taobao.pandora.pandolet.annotation.Health;
import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PandoletSupport implements Pandolet {

    protected PandoletService pandoletService;

    /** each @Service method with its parameters' names */
    private Map<Method, String[]> serviceMethodInfos = new LinkedHashMap<Method, String[]>();

    public void init(PandoletConfig config) {
        pandoletService = config.getPandoletService();
        for (Method method : getClass().getMethods()) {
            if (!method.isAnnotationPresent(Service.class)) {
                continue;
            }
            Annotation[][] annotations = method.getParameterAnnotations();
            String[] names = new String[annotations.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = "arg" + i;
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Parameter) {
                        names[i] = ((Parameter) annotation).name();
                    }
                }
            }
            serviceMethodInfos.put(method, names);
        }
    }

    public void destroy() {
        pandoletService = null;
    }

    @Override
    public PandoletResponse execute(PandoletRequest request) {
        ResponseBuilder builder = pandoletService.createResponseBuilder();
        for (Map.Entry<Method, String[]> info : serviceMethodInfos.entrySet()) {
            Method method = info.getKey();
            if (!method.getName().equals(request.getCallee())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(request.getRequestParameter(info.getValue()[i]), types[i]);
                }
            } catch (IllegalArgumentException e) {
                return builder.status(400).status("bad parameter: " + e.getMessage()).build();
            }
            try {
                Object result = method.invoke(this, args);
                if (result instanceof PandoletResponse) {
                    return (PandoletResponse) result;
                }
                return builder.status(200).status("success").name("response").objectValue(result).build();
            } catch (InvocationTargetException e) {
                return builder.status(500).status(String.valueOf(e.getCause())).build();
            } catch (IllegalAccessException e) {
                return builder.status(500).status(e.toString()).build();
            }
        }
        return builder.status(404).status("no service method " + request.getCallee()).build();
    }

    @Override
    public String[] getServiceMethods() {
        List<String> names = new ArrayList<String>();
        for (Method method : serviceMethodInfos.keySet()) {
            names.add(method.getName());
        }
        return names.toArray(new String[names.size()]);
    }

    @Override
    public String getHealthMethod() {
        for (Method method : serviceMethodInfos.keySet()) {
            if (method.isAnnotationPresent(Health.class)) {
                return method.getName();
            }
        }
        return null;
    }

    private Map<Method, String[]> getServiceMethodInfos() {
        return serviceMethodInfos;
    }

    /** A missing value is the type's zero; a string is parsed; a string array gives its first. */
    private static Object convert(Object value, Class<?> type) {
        if (value instanceof String[] && !type.isArray()) {
            String[] values = (String[]) value;
            value = values.length > 0 ? values[0] : null;
        }
        if (value == null) {
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        if (!(value instanceof String) || type == String.class || type == Object.class) {
            return value;
        }
        String text = ((String) value).trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                throw new IllegalArgumentException("not a boolean: " + text);
            }
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName() + ": " + text);
    }
}
