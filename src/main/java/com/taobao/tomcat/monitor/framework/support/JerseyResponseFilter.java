/*
 * Adds Access-Control-Allow-Origin: * to every response Jersey sends, so that a page from any
 * origin may read it.
 */
package com.taobao.tomcat.monitor.framework.support;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Lets a browser console on another origin read the answers.
 */
@Provider
public class JerseyResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        // putSingle replaces any value a resource already set for this header.
        responseContext.getHeaders().putSingle("Access-Control-Allow-Origin", "*");
    }
}
