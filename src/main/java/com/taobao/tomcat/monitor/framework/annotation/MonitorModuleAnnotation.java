package com.taobao.tomcat.monitor.framework.annotation;

import org.glassfish.hk2.api.AnnotationLiteral;

/**
 * The @MonitorModule qualifier as a value, to look up every monitor module whatever its name.
 */
public class MonitorModuleAnnotation extends AnnotationLiteral<MonitorModule> implements MonitorModule {

    /**
     * AnnotationLiteral is serializable, hence the fixed version id.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public String value() {
        // Carries no module name of its own.
        return "";
    }
}
