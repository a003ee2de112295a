/*
 * Writes a Health for fastjson as a flat JSON object. The status code name comes first, followed
 * by each detail entry at the same level.
 */
package com.taobao.tomcat.monitor.health.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.middleware.health.Health;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

public class HealthSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        Health health = (Health) object;
        serializer.getWriter().write("{");
        serializer.getWriter().writeFieldName("status");
        // The enum constant name is written, e.g. "status":"UP".
        serializer.getWriter().writeString(health.getStatus().getCode().name());
        // Null or empty details give just {"status":"UP"}; the comma below separates status from
        // the first detail.
        if (health.getDetails() != null && health.getDetails().size() > 0) {
            serializer.getWriter().write(',');
            // The flag puts a comma before every entry except the first, e.g. details {a:"x", b:1}
            // give {"status":"UP","a":"x","b":1}.
            boolean first = true;
            for(Map.Entry<String, Object> entry: health.getDetails().entrySet()){
                if (!first) {
                    serializer.getWriter().write(',');
                } else {
                    first = !first;
                }
                serializer.getWriter().writeFieldName(entry.getKey(), true);
                Object o = entry.getValue();
                if (o instanceof String) {
                    serializer.getWriter().writeString((String) o);
                } else {
                    // Non-string values go back through fastjson and so pick up any globally
                    // registered serializer for their type.
                    serializer.getWriter().write(JSON.toJSONString(o));
                }
            }
        }
        serializer.getWriter().write("}");
    }
}
