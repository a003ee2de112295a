/*
 * Stand-in for com.alibaba.fastjson.serializer.JSONSerializer: holds the writer an
 * ObjectSerializer writes to.
 */
package com.alibaba.fastjson.serializer;

public class JSONSerializer {

    private final SerializeWriter writer = new SerializeWriter();

    public SerializeWriter getWriter() {
        return writer;
    }
}
