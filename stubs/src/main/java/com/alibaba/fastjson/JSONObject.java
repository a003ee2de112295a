/*
 * Stand-in for com.alibaba.fastjson.JSONObject: a JSON object built by put and written by
 * toJSONString, through the JSON stand-in.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends JSON {

    /**
     * Only put and toJSONString are offered, unlike fastjson's JSONObject, which is a full Map.
     */
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public String toJSONString() {
        return toJSONString(map);
    }
}
