package com.taobao.tomcat.monitor;

import com.alibaba.middleware.health.HealthIndicatorRegistry;
import com.taobao.pandora.api.service.Context;
import com.taobao.tomcat.monitor.framework.MonitorService;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.health.MonitorHealthIndicator;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

/**
 * The start class the container calls: builds the monitor's service locator and starts its
 * managers.
 */
public class MonitorBootstrap {

    /** the name the pandolets find the locator by */
    public static final String LOCATOR_NAME = "tomcat-monitor";

    /**
     * The monitor's only locator. It is null before start and after stop.
     */
    private static ServiceLocator locator;

    /**
     * Creates the locator from META-INF/hk2-locator/default, hands it the container's context,
     * registers the monitor's health indicator and starts the managers.
     */
    public static synchronized void start(Context context) {
        // Every service below is looked up through this locator, so it must exist before anything
        // else runs.
        locator = ServiceLocatorUtilities.createAndPopulateServiceLocator(LOCATOR_NAME);
        // The context goes in before any manager starts.
        locator.getService(PandoraContext.class).setContext(context);
        HealthIndicatorRegistry.register(LOCATOR_NAME, "monitor", new MonitorHealthIndicator());
        locator.getService(MonitorService.class).startManagers();
    }

    /** Stops the managers and shuts the locator down. */
    public static synchronized void stop() {
        // Calling stop before start, or a second time, does nothing.
        if (locator == null) {
            return;
        }
        // The managers are stopped while the locator is still alive, because this lookup goes
        // through it.
        locator.getService(MonitorService.class).stopManagers();
        ServiceLocatorFactory.getInstance().destroy(locator);
        // Cleared so that a later stop returns early and the next start builds a fresh locator.
        locator = null;
    }
}
