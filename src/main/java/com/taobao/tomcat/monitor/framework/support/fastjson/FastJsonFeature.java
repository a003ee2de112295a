/*
 * Plugs fastjson into Jersey as one provider that writes response entities as JSON and parses JSON
 * request bodies into the requested class. configure registers the provider. Jersey then asks
 * isWriteable or isReadable for each entity type, and when the answer is true it calls writeTo or
 * readFrom. Strings and byte arrays are refused, so Jersey's built-in providers pass them through
 * as they are.
 */
package com.taobao.tomcat.monitor.framework.support.fastjson;

import com.alibaba.fastjson.JSON;
import com.taobao.tomcat.monitor.util.XUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Reads and writes entities as JSON through fastjson. Strings and bytes are left to Jersey, since
 * the resources hand those over already rendered.
 */
public class FastJsonFeature implements Feature {

    /**
     * Both directions use UTF-8, whatever charset the media type names.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public boolean configure(FeatureContext context) {
        context.register(FastJsonProvider.class);
        // Returning true tells Jersey that the feature is enabled.
        return true;
    }

    /**
     * text/html is listed too, so a browser that asks for HTML still gets the JSON body.
     */
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_HTML})
    @Consumes(MediaType.APPLICATION_JSON)
    public static class FastJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // Without this check, a String that a resource returns would be encoded again, as a
            // quoted JSON string.
            return !CharSequence.class.isAssignableFrom(type) && type != byte[].class;
        }

        @Override
        public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // -1 tells JAX-RS that the length is not known before writing.
            return -1;
        }

        @Override
        public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
            entityStream.write(JSON.toJSONString(t).getBytes(UTF_8));
        }

        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // Reading accepts the same types as writing.
            return isWriteable(type, genericType, annotations, mediaType);
        }

        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
            // The whole body is read into memory first, and only then parsed into the target type.
            return JSON.parseObject(new String(XUtils.read(entityStream, 0), UTF_8), type);
        }
    }
}
