/*
 * Counts incoming Jersey requests in one shared static counter. Application-level events are
 * ignored, and each request adds one when Jersey asks for its per-request listener.
 */
package com.taobao.tomcat.monitor.framework.support;

import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

@Provider
public class JerseyEventListener implements ApplicationEventListener{
	
	public static volatile AtomicLong requestCnt = new AtomicLong();
    /**
     * Do nothing
     */
    @Override
    public void onEvent(ApplicationEvent event) {
    }

    /**
     * request count plus 1 when onRequest() calls,
     * no request listener is returned
     */
    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
    	requestCnt.incrementAndGet();
        // Returning null means no per-request listener is registered, so Jersey delivers no
        // further events for that request to this class.
        return null;
    }
}
