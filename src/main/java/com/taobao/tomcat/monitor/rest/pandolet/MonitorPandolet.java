/*
 * Exposes the monitor through pandolet service methods: a request-count metric, a health check,
 * log-level and metrics switches, metrics-config updates and a listing of the monitor's managers.
 * Methods that need the MonitorService get it lazily from the HK2 locator named tomcat-monitor
 * through getMonitorService, which caches it in a field guarded by a lock object. init creates
 * that lock and destroy drops both the lock and the cached service, so those methods may only run
 * between the two calls.
 */
package com.taobao.tomcat.monitor.rest.pandolet;

import com.alibaba.metrics.MetricManager;
import com.taobao.pandora.pandolet.annotation.Health;
import com.taobao.pandora.pandolet.annotation.Metric;
import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.PandoletConfig;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.domain.PandoletSupport;
import com.taobao.tomcat.monitor.framework.Manager;
import com.taobao.tomcat.monitor.framework.MonitorService;
import com.taobao.tomcat.monitor.framework.support.JerseyEventListener;
import com.taobao.tomcat.monitor.metrics.MetricsManagerSupport;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.StringUtils;

import javax.servlet.http.HttpServletResponse;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

public class MonitorPandolet extends PandoletSupport {

  /**
   * Holds the cached result of getMonitorService: null until a lookup succeeds, and null again
   * after destroy.
   */
  private MonitorService service;
  private Object serviceLock;

  @Override
  public void init(PandoletConfig config) {
    super.init(config);
    serviceLock = new Object();
  }

  @Override
  public void destroy() {
    super.destroy();
    service = null;
    serviceLock = null;
  }

  @Service(description = "get total request count")
  @Metric(name = "middleware.monitor.http.request.count")
  public long getRequestCount() {
    // Reads the shared counter kept by JerseyEventListener; this class keeps no count of its own.
    return JerseyEventListener.requestCnt.get();
  }

  @Health
  @Service(description = "health check", returnValue = "UP/DOWN/OUT_OF_SERVICE/UNKNOWN")
  public PandoletResponse getHealthStatus() {
    ResponseBuilder builder = pandoletService.createResponseBuilder();
    // The SC_OK code is set before either branch, so a missing service is still answered with it.
    // The outcome is carried by the string status: DOWN with a reason, or success with UP.
    builder.status(HttpServletResponse.SC_OK);
    if (getMonitorService() == null) {
      builder.status("DOWN").name("reason").stringValue("Monitor service not found.");
      return builder.build();
    }
    return builder.status("success").name("response").stringValue("UP").build();
  }

  /**
   * 设置LogLevel
   * 
   * @param level 日志级别
   * <ul>
   *   <li>0 -> DEBUG</li>
   *   <li>1 -> INFO</li>
   *   <li>2 -> WARN</li>
   *   <li>3 -> ERROR</li>
   *   <li>4 -> OFF</li>
   * </ul>
   * 
   * @return 是否设置成功
   */
  @Service(description = "Dynamically change log level", returnValue = "true if successfully change the log level")
  public boolean setLogLevel(
      @Parameter(name = "level", description = "0 -> DEBUG, 1 -> INFO, 2 -> WARN, 3 -> ERROR, 4 -> OFF") int level) {
    // No range check is made on level here, and the result is true in every case.
    LoggerProvider.changeLogLevel(level);
    return true;
  }

  /**
   * 动态更新指标配置
   * 
   * @param config 指标配置的JSON字符串
   * 
   * @return 是否更新成功
   */
  @Service(description = "Dynamically update metrics config.", returnValue = "true if successful")
  public boolean updateMetricConfig(
      @Parameter(name = "config", description = "the json config, can be used to test config in diamond") String config) {
    if (StringUtils.isBlank(config)) {
      return false;
    }
    // Only the first MetricsManagerSupport manager is updated, and its result is returned. If none
    // exists, or the monitor service cannot be resolved, the method returns false, and a blank
    // config is refused before any lookup.
    MonitorService monitorService = getMonitorService();
    if (monitorService == null) {
      return false;
    }
    for (Manager manager : monitorService.listManagers()) {
      if (manager instanceof MetricsManagerSupport) {
        return ((MetricsManagerSupport) manager)
            .updateMetricsConfiguration(config);
      }
    }
    return false;
  }

  /**
   * 获取模块
   * 
   * @return 模块集合 key为模块名，value为permitAdd的结果
   */
  @Service(description = "list all the managers in tomcat monitor")
  public PandoletResponse listManagers() {
    ResponseBuilder builder = pandoletService.createResponseBuilder();
    // Each entry is named by the manager's toString and carries its permitAdd result.
    builder.status(HttpServletResponse.SC_OK).status("success");
    MonitorService monitorService = getMonitorService();
    if (monitorService == null) {
      builder.status("DOWN").name("reason").stringValue("Monitor service not found.");
      return builder.build();
    }
    for (Manager manager : monitorService.listManagers()) {
      builder.name(manager.toString()).boolValue(manager.permitAdd());
    }
    return builder.build();
  }

  @Service(description = "Dynamically enable/disable metrics", returnValue = "true if success.")
  public boolean setMetricsEnabled(
      @Parameter(name = "enabled", description = "true or false") boolean enabled) {
    // Toggles the process-wide metric manager rather than anything owned by this pandolet, and
    // always returns true.
    MetricManager.getIMetricManager().setEnabled(enabled);
    return true;
  }

  @Service(description = "Check if metrics is enabled or not.", returnValue = "true if success.")
  public boolean isMetricsEnabled() {
    return MetricManager.getIMetricManager().isEnabled();
  }

  public String getName() {
    return "MonitorPandolet";
  }

  /**
   * Lazy lookup under the lock so concurrent callers find the locator only once. If the locator or
   * the service is not there yet, the lookup yields null and the next call tries again.
   */
  private MonitorService getMonitorService() {
    synchronized (serviceLock) {
      if (service == null) {
        ServiceLocator locator = ServiceLocatorFactory.getInstance().find(
            "tomcat-monitor");
        // Once a service is found it is kept until destroy clears it, so later calls skip the
        // locator.
        service = locator == null ? null : ServiceLocatorUtilities.<MonitorService>getService(locator,
            MonitorService.class.getName());
      }
    }

    return service;
  }
}
