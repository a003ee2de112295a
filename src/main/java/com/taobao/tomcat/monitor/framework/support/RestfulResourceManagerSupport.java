/*
 * Runs the monitoring REST endpoint as a Jersey application hosted on an embedded JDK HTTP server.
 * Callers may add extra resource classes by name through addRestResource before start. start then
 * registers those classes, a fixed list of built-in resources, JSON and logging features and
 * filters, and an HK2 binder that exposes the monitor module targets and shared services to the
 * resources. The port comes from the injected setPort value, a system property overrides it, and
 * 8006 is the fallback. The bind host comes from another system property and defaults to all
 * interfaces; stop shuts down the server that start created.
 */
package com.taobao.tomcat.monitor.framework.support;

import com.alibaba.metrics.rest.MetricsController;
import com.alibaba.metrics.rest.MetricsResource;
import com.sun.net.httpserver.HttpServer;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.framework.RestfulResourceManager;
import com.taobao.tomcat.monitor.framework.annotation.PropertyInject;
import com.taobao.tomcat.monitor.framework.domain.MonitorModuleFacade;
import com.taobao.tomcat.monitor.framework.support.fastjson.FastJsonFeature;
import com.taobao.tomcat.monitor.framework.support.jersey.HttpServerFactory;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.health.HealthResource;
import com.taobao.tomcat.monitor.rest.classloader.ClassLoaderJarsResource;
import com.taobao.tomcat.monitor.rest.classloader.ClassLoaderLocateResource;
import com.taobao.tomcat.monitor.rest.config.SystemEnvResource;
import com.taobao.tomcat.monitor.rest.connector.ConnectorFailureStatsResource;
import com.taobao.tomcat.monitor.rest.connector.ConnectorStatsResource;
import com.taobao.tomcat.monitor.rest.connector.ConnectorThreadInfoResource;
import com.taobao.tomcat.monitor.rest.connector.ConnectorTopResource;
import com.taobao.tomcat.monitor.rest.connector.SlowConnectionResource;
import com.taobao.tomcat.monitor.rest.eagleeye.EagleEyeResource;
import com.taobao.tomcat.monitor.rest.file.FileResource;
import com.taobao.tomcat.monitor.rest.help.IndexResource;
import com.taobao.tomcat.monitor.rest.jmx.JmxResource;
import com.taobao.tomcat.monitor.rest.jmx.RequestHandler;
import com.taobao.tomcat.monitor.rest.memory.BufferPoolsResource;
import com.taobao.tomcat.monitor.rest.memory.MemoryInfoResource;
import com.taobao.tomcat.monitor.rest.memory.MemoryPoolsResource;
import com.taobao.tomcat.monitor.rest.pandolet.PandoletResource;
import com.taobao.tomcat.monitor.rest.pandora.PandoraVersionResource;
import com.taobao.tomcat.monitor.rest.sar.ExportResource;
import com.taobao.tomcat.monitor.rest.sar.SarResource;
import com.taobao.tomcat.monitor.rest.thread.ThreadBusyInfoResource;
import com.taobao.tomcat.monitor.rest.thread.ThreadCpuTimeInfoResource;
import com.taobao.tomcat.monitor.rest.thread.ThreadDeadlockInfoResource;
import com.taobao.tomcat.monitor.rest.thread.ThreadListInfoResource;
import com.taobao.tomcat.monitor.rest.thread.ThreadStackInfoResource;
import com.taobao.tomcat.monitor.rest.tomcat.TomcatVersionResource;
import com.taobao.tomcat.monitor.rest.war.WarResource;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.TracingConfig;
import org.jvnet.hk2.annotations.Service;

@Service
public class RestfulResourceManagerSupport implements RestfulResourceManager {

    private static final int DEFAULT_PORT = 8006;
    
    private static final String DEFAULT_BINDING_HOST = "0.0.0.0";
    
    private static final String TOMCAT_MONITOR_BINDING_HOST = "tomcat.monitor.http.binding.host";

    private static final String TOMCAT_MONITOR_HTTP_PORT = "tomcat.monitor.http.port";
    
    /**
     * Filled by property injection through setPort; 0 means unset, and getPort then substitutes
     * DEFAULT_PORT.
     */
    private int port;

    /**
     * Stays null until start succeeds; stop checks for that.
     */
    private HttpServer httpServer;
    
    /**
     * Extra resource classes registered during start; being a set, adding the same class twice
     * keeps one entry.
     */
    private Set<Class<?>> restResources = new HashSet<Class<?>>();
    
    @Inject
    private MonitorModuleManagerSupport monitorModuleManager;
    
    @Inject
    private PandoraContext pandoraContext;

    @Inject
    private RequestHandler requestHandler;

    /**
     * Can be supplied through setResourceConfig before start; otherwise start creates an empty
     * one.
     */
    ResourceConfig resourceConfig;
    
    @Override
    public boolean permitAdd() {
        // In the mode this check reports, the manager logs why and refuses to be added.
        if (MonitorMode.isEagleeyeOnly()) {
            LoggerProvider.LOGGER.info(getLoggerContext(), "tomcat's version less than 7.0.56, Manager: " + this + " won't be added.");
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        try {
            URI baseUri = UriBuilder.fromUri("http://localhost/").port(getPort()).build();
            if (resourceConfig == null) {
                resourceConfig = new ResourceConfig();
            }
            
            // set LoggingFilter to warn level
            Logger appLogger = Logger.getLogger(LoggingFilter.class.getName());
            // Raising this logger to WARNING means only warnings and above from the logging filter
            // registered below are emitted.
            appLogger.setLevel(Level.WARNING);
            
            // restResources must be filled before this point, because classes added after start
            // are not registered with the running server. Tracing is ON_DEMAND, so Jersey traces
            // only the requests that ask for it.
            resourceConfig.registerClasses(restResources)
                        .register(ClassLoaderJarsResource.class).register(ClassLoaderLocateResource.class)
                        .register(ConnectorFailureStatsResource.class).register(ConnectorStatsResource.class)
                        .register(ConnectorThreadInfoResource.class).register(ConnectorTopResource.class)
                        .register(SlowConnectionResource.class).register(IndexResource.class)
                        .register(FileResource.class).register(BufferPoolsResource.class)
                        .register(MemoryInfoResource.class).register(MemoryPoolsResource.class)
                        .register(PandoletResource.class).register(PandoraVersionResource.class)
                        .register(ExportResource.class).register(SarResource.class)
                        .register(ThreadBusyInfoResource.class).register(ThreadCpuTimeInfoResource.class)
                        .register(ThreadDeadlockInfoResource.class).register(ThreadListInfoResource.class)
                        .register(ThreadStackInfoResource.class).register(TomcatVersionResource.class)
                        .register(WarResource.class).register(FastJsonFeature.class)
                        .register(JerseyResponseFilter.class)
                        .register(MetricsResource.class).register(MetricsController.class)
                        .register(HealthResource.class).register(SystemEnvResource.class)
                        .register(JmxResource.class).register(EagleEyeResource.class)
                        .property("jersey.config.server.tracing", TracingConfig.ON_DEMAND.name())
                        .register(new LoggingFilter(appLogger, false))
                        .register(JerseyEventListener.class)
                        .register(new AbstractBinder() {
                            @Override
                            protected void configure() {
                                // When the module manager is missing, this early return also skips
                                // binding the context and request handler, so nothing at all is
                                // bound.
                                if (monitorModuleManager == null) { 
                                    LoggerProvider.LOGGER.warn(getLoggerContext(), "MonitorModuleManager is not injected.");
                                    return;
                                }
    
                                // bind the targets of all monitor modules
                                MonitorModuleFacade[] modules = monitorModuleManager.findMonitorModules();
                                // Each module's target is bound as an instance, so resources can
                                // have it injected by its type.
                                for (MonitorModuleFacade module : modules) {
                                    bind(module.getTarget());
                                }
                                bind(pandoraContext);
                                bind(requestHandler);
                            }
                        });
            // The binding-host system property, when present, replaces the all-interfaces default.
            String bindAddr = System.getProperty(TOMCAT_MONITOR_BINDING_HOST);
            if (bindAddr == null) {
                bindAddr = DEFAULT_BINDING_HOST;
            }

            // The JDK HTTP server takes these timeouts from system properties; they are only
            // filled in with 30 seconds when the user has not set them.
            if (System.getProperty("sun.net.httpserver.maxReqTime") == null) {
                // in seconds
                // max time to wait for a read cycle to finish after the headers/requestLine have been read.
                System.setProperty("sun.net.httpserver.maxReqTime", "30");
            }
            if (System.getProperty("sun.net.httpserver.maxRspTime") == null) {
                // in seconds
                // max time to wait for a write cycle to finish after headers have been sent, before the connection is
                // closed and all resources cleared.
                System.setProperty("sun.net.httpserver.maxRspTime", "30");
            }
            
            httpServer = HttpServerFactory.createHttpServer(baseUri, bindAddr, resourceConfig);
            LoggerProvider.LOGGER.info(getLoggerContext(), "RestfulResource service started.");
        } catch (Exception ex) {
            // Any failure while configuring or creating the server is rethrown unchecked, so a
            // start that fails leaves httpServer null.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void stop() {
        if (httpServer != null) {
            // A zero delay stops the server at once, without waiting for exchanges in progress to
            // finish.
            httpServer.stop(0);
        }
        // The stop message is logged even when start never created a server.
        LoggerProvider.LOGGER.info(getLoggerContext(), "RestfulResource service stopped.");
    }

    /**
     * The injected value is looked up under the implementation class name plus .port, first in
     * system properties and then in META-INF/config.properties; when the key is missing, 0 is
     * injected.
     */
    @Override
    @PropertyInject(properties = "META-INF/config.properties")
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getPort() {
        // use system property to overwrite default config
        String systemPort = System.getProperty(TOMCAT_MONITOR_HTTP_PORT);
        if (systemPort != null) {
            try {
                this.port = Integer.parseInt(systemPort);
            } catch (NumberFormatException e) {
                LoggerProvider.LOGGER.error(getLoggerContext(),
                             "value {} defined in -D" + TOMCAT_MONITOR_HTTP_PORT + " is not a valid number",
                             systemPort);
            }
        }

        if (port == 0) {
            port = DEFAULT_PORT;
        }
        return port;
    }

    @Override
    public Collection<Class<?>> listRestResources() {
        // Returns the field's set itself, so callers see later additions.
        return restResources;
    }

    @Override
    public String toString() {
        return "RestfulResourceManager";
    }

    @Override
    public void addRestResource(String resourceClassName) {
        // Resolved with this class's own loader; an unknown name is logged and skipped rather than
        // thrown.
        ClassLoader loader = this.getClass().getClassLoader();
        try {
            Class<?> clazz = loader.loadClass(resourceClassName);
            restResources.add(clazz);
        } catch (ClassNotFoundException e) {
            LoggerProvider.LOGGER.error(getLoggerContext(), "cannot load resource class: " + resourceClassName, e);
        }
    }

    private String getLoggerContext() {
        // Log entries carry the fixed toString text as their context.
        return this.toString();
    }

    public ResourceConfig getResourceConfig() {
        return resourceConfig;
    }

    /**
     * Only takes effect if called before start, which reuses a non-null config.
     */
    public void setResourceConfig(ResourceConfig resourceConfig) {
        this.resourceConfig = resourceConfig;
    }

}
