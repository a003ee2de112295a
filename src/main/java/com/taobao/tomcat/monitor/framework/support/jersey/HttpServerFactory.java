package com.taobao.tomcat.monitor.framework.support.jersey;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the JDK's HTTP server on the given address, unlike Jersey's own factory, which always
 * listens on every address.
 */
public class HttpServerFactory {

    /**
     * @return the started server, listening on bindAddr at the port of the URI and handing the
     *         URI's path to Jersey
     */
    public static HttpServer createHttpServer(URI uri, String bindAddr, ResourceConfig resourceConfig)
            throws IOException {
        // The container is built before binding, so a bad resource config fails before the port is
        // taken.
        JdkHttpHandlerContainer handler = ContainerFactory.createContainer(JdkHttpHandlerContainer.class,
                resourceConfig);
        // The URI must carry an explicit port, because a missing port (-1) is rejected here. A
        // backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(bindAddr, uri.getPort()), 0);
        String path = uri.getPath();
        // A URI without a path is served at the root context.
        server.createContext(path == null || path.isEmpty() ? "/" : path, handler);
        server.start();
        return server;
    }
}
