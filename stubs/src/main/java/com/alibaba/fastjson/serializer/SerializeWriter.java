/*
 * Stand-in for com.alibaba.fastjson.serializer.SerializeWriter: collects raw JSON text, quoting
 * and escaping names and strings.
 */
package com.alibaba.fastjson.serializer;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

public class SerializeWriter {

    private final StringBuilder out = new StringBuilder();

    public void write(String text) {
        out.append(text);
    }

    public void write(char c) {
        out.append(c);
    }

    public void writeString(String text) {
        // A null text throws here, unlike fastjson, whose writeString writes the literal null.
        out.append('"').append(JsonStringEncoder.getInstance().quoteAsString(text)).append('"');
    }

    public void writeFieldName(String name) {
        writeFieldName(name, false);
    }

    /** The name is always escaped; checkSpecial is taken for the caller's sake only. */
    public void writeFieldName(String name, boolean checkSpecial) {
        writeString(name);
        out.append(':');
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
