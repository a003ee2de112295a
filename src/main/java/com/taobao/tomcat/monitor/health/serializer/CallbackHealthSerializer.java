/*
 * Writes a CallbackHealth for fastjson by serializing the wrapped health with JSON.toJSONString.
 * The result is wrapped as a call to the function name when that name passes the pattern;
 * otherwise the bare JSON is written.
 */
package com.taobao.tomcat.monitor.health.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.middleware.health.CallbackHealth;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.regex.Pattern;

public class CallbackHealthSerializer implements ObjectSerializer {

    // only plain JavaScript identifiers are echoed back as the callback name
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][\\w$.]*");

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        CallbackHealth health = (CallbackHealth) object;
        String function = health.getFunction();
        String json = JSON.toJSONString(health.getHealth());
        // matches() tests the whole string, so "cb" gives cb({...}), while "a b", the empty string
        // or null gives plain {...}.
        if (function != null && CALLBACK_PATTERN.matcher(function).matches()) {
            serializer.getWriter().write(function+"("+json+")");
        } else {
            serializer.getWriter().write(json);
        }
    }
}
