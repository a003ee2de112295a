/*
 * Resolves values for fields and setters marked @PropertyInject. The value comes from a system
 * property or, if none is set, from the properties file named on the annotation. resolve builds
 * the key from the concrete class name plus the field name or setter property name. It checks
 * System.getProperty first, then loads the file through the injectee class's loader, and converts
 * the text to String, int, boolean, long or double. Any other required type is handed to the named
 * system resolver, which does ordinary @Inject resolution.
 */
package com.taobao.tomcat.monitor.framework.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.glassfish.hk2.api.Injectee;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceHandle;
import org.jvnet.hk2.annotations.Service;

@Service
public class PropertyInjectResolver implements InjectionResolver<PropertyInject> {

    /**
     * Fallback used for every required type that resolve does not convert itself.
     */
    @Inject
    @Named("SystemInjectResolver")
    private InjectionResolver<Inject> systemResolver;

    /**
     * Returning false from both indicator methods tells HK2 that this annotation is not placed on
     * constructor or method parameters.
     */
    @Override
    public boolean isConstructorParameterIndicator() {
        return false;
    }

    @Override
    public boolean isMethodParameterIndicator() {
        return false;
    }

    @Override
    public Object resolve(Injectee injectee, ServiceHandle<?> root) {
        AnnotatedElement element = injectee.getParent();
        // Constructors and other injection points are rejected with an AssertionError instead of
        // being resolved.
        if (!(element instanceof Method || element instanceof Field)) {
            throw new AssertionError("@PropertyInject should only set upon a field or a setter method.");
        }
        Annotation[] annos = element.getDeclaredAnnotations();

        Class<?> clazz = injectee.getInjecteeClass();
        String clazzName = clazz.getCanonicalName();
        if (root != null && root.getActiveDescriptor() != null) {
            // if the injection happens after initializing the identified instance, the concrete class would be
            // loaded into active descriptor.
            clazzName = root.getActiveDescriptor().getImplementation();
        }

        // A null key comes from a method that is not a usable setter, such as one named exactly
        // set or not starting with set; null is then injected.
        String key = propertyKey(clazzName, element);
        if (key == null) {
            return null;
        }
        // system property wins
        String value = System.getProperty(key);
        // The properties file is only opened when no system property supplies the key.
        if (value == null) {
            ClassLoader loader = clazz.getClassLoader();
            Properties props = loadProperties(annos, loader);
            value = props.getProperty(key);
        }

        Type type = injectee.getRequiredType();
        if (type.equals(String.class)) {
            return value;
        }
        if (type.equals(int.class)) {
            // A missing value gives the primitive default (0, false, 0L, 0.0), since a primitive
            // cannot hold null; a malformed number makes the parse call throw
            // NumberFormatException out of resolve.
            return value != null ? Integer.parseInt(value) : 0;
        }
        if (type.equals(boolean.class)) {
            return value != null ? Boolean.parseBoolean(value) : false;
        }
        if (type.equals(long.class)) {
            return value != null ? Long.parseLong(value) : 0l;
        }
        if (type.equals(double.class)) {
            return value != null ? Double.parseDouble(value) : 0;
        }

        return systemResolver.resolve(injectee, root);
    }

    private Properties loadProperties(Annotation[] annos, ClassLoader loader) {
        Properties props = new Properties();
        // Only the first @PropertyInject annotation on the element is read, because the loop
        // breaks after the first successful load. An IOException becomes an AssertionError naming
        // the file.
        for (Annotation anno : annos) {
            if (!anno.annotationType().equals(PropertyInject.class)) {
                continue;
            }
            PropertyInject propAnno = (PropertyInject) anno;
            String propFile = propAnno.properties();
            try (InputStream in = loader.getResourceAsStream(propFile)) {
                props.load(in);
                break;
            } catch (IOException e) {
                throw new AssertionError("cannot read configured property file: " + propFile);
            }
        }
        return props;
    }

    private String propertyKey(String className, AnnotatedElement element) {
        if (element instanceof Field) {
            return className + "." + ((Field) element).getName();
        }
        if (element instanceof Method) {
            String methodName = ((Method) element).getName();
            if (!methodName.startsWith("set") || methodName.length() <= 3) {
                return null;
            }
            // Drops the set prefix and lower-cases the next letter, so setPort on com.x.Foo gives
            // the key com.x.Foo.port.
            return className + "." + methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
        }
        return null;
    }
}
