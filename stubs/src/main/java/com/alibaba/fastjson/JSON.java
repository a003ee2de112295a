/*
 * Stand-in for the com.alibaba.fastjson JSON API, which no registry may serve here: the calls the
 * monitor makes, done by Jackson. @JSONField names and serialize flags are honoured, and the
 * serializers put into SerializeConfig.globalInstance write their own raw JSON.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;

import java.io.IOException;

public abstract class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.setAnnotationIntrospector(new JSONFieldIntrospector());
        MAPPER.setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL,
                JsonInclude.Include.NON_NULL));
        MAPPER.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        SimpleModule module = new SimpleModule();
        module.setSerializers(new GlobalInstanceSerializers());
        MAPPER.registerModule(module);
    }

    public static String toJSONString(Object object) {
        return toJSONString(object, false);
    }

    public static String toJSONString(Object object, boolean prettyFormat) {
        try {
            return prettyFormat ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object)
                    : MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        try {
            return MAPPER.readValue(text, clazz);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public String toJSONString() {
        return toJSONString(this);
    }

    /** Reads the name and serialize flag of @JSONField beside Jackson's own annotations. */
    private static class JSONFieldIntrospector extends JacksonAnnotationIntrospector {

        @Override
        public PropertyName findNameForSerialization(Annotated a) {
            JSONField field = _findAnnotation(a, JSONField.class);
            return field != null && !field.name().isEmpty() ? PropertyName.construct(field.name())
                    : super.findNameForSerialization(a);
        }

        @Override
        public PropertyName findNameForDeserialization(Annotated a) {
            JSONField field = _findAnnotation(a, JSONField.class);
            return field != null && !field.name().isEmpty() ? PropertyName.construct(field.name())
                    : super.findNameForDeserialization(a);
        }

        @Override
        public boolean hasIgnoreMarker(AnnotatedMember m) {
            JSONField field = _findAnnotation(m, JSONField.class);
            return (field != null && !field.serialize()) || super.hasIgnoreMarker(m);
        }
    }

    /** Hands a value to the ObjectSerializer registered for its class, which writes raw JSON. */
    private static class GlobalInstanceSerializers extends SimpleSerializers {

        @Override
        public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type, BeanDescription beanDesc) {
            final ObjectSerializer serializer = SerializeConfig.globalInstance.get(type.getRawClass());
            if (serializer == null) {
                return super.findSerializer(config, type, beanDesc);
            }
            return new JsonSerializer<Object>() {
                @Override
                public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    JSONSerializer out = new JSONSerializer();
                    // Each value gets a new JSONSerializer, with a null field name, the runtime
                    // class as its type and 0 as its features, and its text is spliced in raw.
                    // Fastjson instead passes the field's name, declared type and features, and
                    // the one serializer writing the whole output.
                    serializer.write(out, value, null, value.getClass(), 0);
                    gen.writeRawValue(out.getWriter().toString());
                }
            };
        }
    }
}
