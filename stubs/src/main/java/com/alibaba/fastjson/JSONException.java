/*
 * Stand-in for com.alibaba.fastjson.JSONException: what the JSON stand-in throws on text it
 * cannot read or a value it cannot write.
 */
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
