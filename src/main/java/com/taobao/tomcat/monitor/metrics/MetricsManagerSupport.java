/*
 * Ties runtime metrics and tracing settings to remotely pushed configuration. At start,
 * addDiamondListener applies the cached snapshot of this app's metrics config once, then registers
 * a listener that reapplies every pushed update through updateMetricsConfiguration. That method
 * parses the JSON into DiamondMetricsConfig and forwards each setting as a named request to the
 * "MetricsControl" pandolet of "eagleeye-core", found through the injected PandoraContext.
 * EagleEye app and global config listeners are added only when EagleEyeConfig exposes both update
 * methods, which are then called by reflection. permitAdd keeps the manager out entirely in
 * eagleeye-only mode.
 */
package com.taobao.tomcat.monitor.metrics;

import static com.taobao.tomcat.monitor.util.LoggerProvider.LOGGER;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.eagleeye.EagleEye;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletRequest;
import com.taobao.tomcat.monitor.framework.Manager;
import com.taobao.tomcat.monitor.framework.ManagerException;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.framework.annotation.PropertyInject;
import com.taobao.tomcat.monitor.framework.util.MonitorMode;
import com.taobao.tomcat.monitor.util.StringUtils;

import java.lang.reflect.Method;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

/**
 * metrics 统计功能manager
 * 
 * 
 */
@Service
public class MetricsManagerSupport implements Manager {
    
    /**
     * Group paired with the data id appName + DIAMOND_CONFIG_DATAID_SUFFIX; for example, app name
     * "shop" gives data id "shop-metrics-report-config" in this group.
     */
    private static final String DIAMOND_ALI_METRICS_GROUP = "ali-metrics";
    
    private static final String DIAMOND_CONFIG_DATAID_SUFFIX = "-metrics-report-config";
    
    /**
     * Read once when the class loads; if the system property is unset it becomes "DEFAULT_APP",
     * which still loads metrics config but skips the app-level EagleEye listener.
     */
    private static final String appName = System.getProperty("project.name", "DEFAULT_APP");
    
    private static final String DIAMOND_EAGLEEYE_GROUP = "eagleeye-config";
    
    private static final String DIAMOND_EAGLEEYE_DATAID_SUFFIX = ".eagleeye.config";
    
    private static final String DIAMOND_EAGLEEYE_DATAID_GLOBAL = "eagleeye.config.global";
    
    /**
     * Resolved by name through reflection, so this class links even against an EagleEye build that
     * lacks this class or its update methods.
     */
    private static final String DIAMOND_EAGLEEYE_CLASS = "com.taobao.eagleeye.EagleEyeConfig";
    
    private static final String DIAMOND_EAGLEEYE_APP_METHOD = "updateAppConfig";

    private static final String DIAMOND_EAGLEEYE_GLOBAL_METHOD = "updateGlobalConfig";

    /**
     * Source of pandolet lookup and request builders; it must be injected before start, because
     * every metrics update goes through it.
     */
    @Inject
    private PandoraContext context;

    @PropertyInject(properties = "META-INF/config.properties")
    private String httpReportBaseUrl;

    // 周期
    @PropertyInject(properties = "META-INF/config.properties")
    private int criticalLevelReportPeriod;

    @PropertyInject(properties = "META-INF/config.properties")
    private int majorLevelReportPeriod;

    @PropertyInject(properties = "META-INF/config.properties")
    private int normalLevelReportPeriod;

    @PropertyInject(properties = "META-INF/config.properties")
    private int minorLevelReportPeriod;

    @PropertyInject(properties = "META-INF/config.properties")
    private int trivialLevelReportPeriod;

    @PropertyInject(properties = "META-INF/config.properties")
    private boolean httpReport;

    @PropertyInject(properties = "META-INF/config.properties")
    private boolean fileReport;

    // 单个文件的大小上限
    @PropertyInject(properties = "META-INF/config.properties")
    private int fileSize;

    // 数据报告的文件路径
    @PropertyInject(properties = "META-INF/config.properties")
    private String fileName;
    
    public MetricsManagerSupport() {
        super();
    }
    
    @Override
    public boolean permitAdd() {
        // Returning false tells the framework not to add this manager, so no listeners are ever
        // registered in eagleeye-only mode.
        if (MonitorMode.isEagleeyeOnly()) {
            LOGGER.info("MetricsManagerSupport", "tomcat's version less than 7.0.56, Manager: " + this + " won't be added.");
            return false;
        }
        return true;
    }
    
    @Override
    public void start() throws ManagerException {
        // Any failure while registering listeners is caught and logged at info level, so start
        // never fails because of the config client.
        try {
            addDiamondListener();
        } catch (Exception e) {
            LOGGER.info("Add diamond listener failed: ", e);
        }
    }

    @Override
    public void stop() throws ManagerException {
    }
    
    @Override
    public String toString() {
        return "MetricsManager";
    }
    
    /**
     * The snapshot is applied before the listener is registered, so a setting takes effect even if
     * no push ever arrives; a blank or bad snapshot is only logged and the listener is still
     * added.
     */
    private void addDiamondListener() {
        if (StringUtils.isNotBlank(appName)) {
            String dataID = appName + DIAMOND_CONFIG_DATAID_SUFFIX;
            String config = Diamond.getConfigFromSnapShot(dataID, DIAMOND_ALI_METRICS_GROUP);
            LOGGER.info("monitor", "dataID=" + dataID + ";group=" + DIAMOND_ALI_METRICS_GROUP);
            if (!updateMetricsConfiguration(config)) {
                LOGGER.error("monitor", "load metrics config from diamond false");
            }

            ManagerListenerAdapter listener = new ManagerListenerAdapter() {
                public void receiveConfigInfo(String configInfo) {
                    if (!updateMetricsConfiguration(configInfo)) {
                        LOGGER.error("monitor", "load metrics config from diamond false");
                    }
                }
            };
            Diamond.addListener(dataID, DIAMOND_ALI_METRICS_GROUP, listener);
        } else {
            LOGGER.info("appName is null, can not load metrics config from diamond");
        }

        // Both EagleEye listeners depend on the reflective probe; without it only a self-log
        // warning is written and metrics listening is unaffected.
        if (addEagleeyeDiamondListener()) {
            // The app-specific listener needs a real app name, while the global listener is
            // registered whenever the probe succeeds.
            if (StringUtils.isNotBlank(appName) && !"DEFAULT_APP".equals(appName)) {
                ManagerListenerAdapter eagleeyeAppListener = new ManagerListenerAdapter() {
                    public void receiveConfigInfo(String configInfo) {
                        if (!updateEagleeyeAppConfiguration(configInfo)) {
                            LOGGER.error("monitor", "load eagleeye app config from diamond false");
                        }
                    }
                };
                Diamond.addListener(appName + DIAMOND_EAGLEEYE_DATAID_SUFFIX, DIAMOND_EAGLEEYE_GROUP, eagleeyeAppListener);
            }
            ManagerListenerAdapter eagleeyeGlobalListener = new ManagerListenerAdapter() {
                public void receiveConfigInfo(String configInfo) {
                    if (!updateEagleeyeGlobalConfiguration(configInfo)) {
                        LOGGER.error("monitor", "load eagleeye global config from diamond false");
                    }
                }
            };
            Diamond.addListener(DIAMOND_EAGLEEYE_DATAID_GLOBAL, DIAMOND_EAGLEEYE_GROUP, eagleeyeGlobalListener);
        } else {
            EagleEye.selfLog("[WARN] Can't add diamond listener for eagleeye, please update eagleeye.");
        }
    }

    /**
     * Returns false only for blank input, unparseable JSON or a missing MetricsControl pandolet.
     * Each pandolet call sits in its own try block, so one failing call is logged and the later
     * steps still run and true is returned. Steps run in this order: reporter switches,
     * rescheduling, collect level, advanced report, then the local MetricManager switch.
     */
    public boolean updateMetricsConfiguration(String configInfo) {
        if (StringUtils.isBlank(configInfo)) {
            LOGGER.warn("monitor", "configInfo is null!");
            return false;
        }
        
        DiamondMetricsConfig metricsConfig = null;
        try {
            metricsConfig = JSONObject.parseObject(configInfo, DiamondMetricsConfig.class);
        } catch (JSONException e) {
            LOGGER.error("monitor", "can not parse metrics config from diamond: " + configInfo, e);
            return false;
        }
        
        metricsConfig.getPeriods();
        
        // The pandolet is looked up on every update, not kept in a field.
        Pandolet metricControl = context.findPandolet("eagleeye-core", "MetricsControl");
        
        if (null == metricControl) {
            LOGGER.warn("monitor", "metricControl is null!");
            return false;
        }

        try {
            // Every request has the same shape: call(operation name) plus one named argument
            // ("enable", "interval" or "level") with a typed value.
            RequestBuilder builder1 = context.createRequestBuilder().call("setEnableMetricsFileReporter");
            builder1.name("enable").boolValue(metricsConfig.isEnableFileReporter());
            PandoletRequest request1 = builder1.build();
            metricControl.execute(request1);

            RequestBuilder builder2 = context.createRequestBuilder().call("setEnableBinReporter");
            builder2.name("enable").boolValue(metricsConfig.isEnableBinReporter());
            PandoletRequest request2 = builder2.build();
            metricControl.execute(request2);

            LOGGER.info("monitor", "setEnableMetricsFileReporter = " + metricsConfig.isEnableFileReporter());
            LOGGER.info("monitor", "setEnableBinReporter = " + metricsConfig.isEnableBinReporter());
        } catch (Throwable t) {
            LOGGER.error("monitor", "error calling setEnableMetricsFileReporter in metrics control pandolet: ", t);
        }

        // Only the CRITICAL period is sent, and it reschedules both the file and the binary
        // reporter; for example, periods {CRITICAL: 5, MAJOR: 10} set both intervals to 5, and
        // MAJOR is not forwarded.
        if (metricsConfig.getPeriods().containsKey(MetricLevel.CRITICAL)) {
            try {
                RequestBuilder builder1 = context.createRequestBuilder().call("rescheduleFileReporter");
                builder1.name("interval").intValue(metricsConfig.getPeriods().get(MetricLevel.CRITICAL));
                PandoletRequest request1 = builder1.build();
                metricControl.execute(request1);

                RequestBuilder builder2 = context.createRequestBuilder().call("rescheduleBinReporter");
                builder2.name("interval").intValue(metricsConfig.getPeriods().get(MetricLevel.CRITICAL));
                PandoletRequest request2 = builder2.build();
                metricControl.execute(request2);
            } catch (Throwable t) {
                LOGGER.error("monitor", "error calling rescheduleFileReporter in metrics control pandolet: ", t);
            }
        }
        
        try {
            RequestBuilder builder = context.createRequestBuilder().call("setCollectLevel");
            builder.name("level").stringValue(metricsConfig.getCollectLevel());
            PandoletRequest request = builder.build();
            metricControl.execute(request);
        } catch (Throwable t) {
            LOGGER.error("monitor", "error calling setCollectLevel in metrics control pandolet: ", t);
        }
        
        try {
            RequestBuilder builder2 = context.createRequestBuilder().call("setAdvancedMetricsReport");
            builder2.name("enable").boolValue(metricsConfig.isAdvancedMetricsReport());
            PandoletRequest request2 = builder2.build();
            metricControl.execute(request2);
            LOGGER.info("monitor", "setAdvancedMetricsReport = " + metricsConfig.isAdvancedMetricsReport());
        } catch (Throwable t) {
            LOGGER.error("monitor", "error setAdvancedMetricsReport in metrics control pandolet: ", t);
        }
        
        // Applied straight to the local metric manager rather than through the pandolet, and
        // reached even when earlier pandolet calls failed.
        MetricManager.getIMetricManager().setEnabled(metricsConfig.isEnableMetricManager());
        return true;
    }

    /**
     * True only if EagleEyeConfig loads through EagleEye's own class loader and has both update
     * methods taking a single String; any reflection exception gives false.
     */
    private boolean addEagleeyeDiamondListener() {
        boolean result = true;
        try {
            Class<?> binderClazz = EagleEye.class.getClassLoader().loadClass(DIAMOND_EAGLEEYE_CLASS);
            binderClazz.getMethod(DIAMOND_EAGLEEYE_APP_METHOD, String.class);
            binderClazz.getMethod(DIAMOND_EAGLEEYE_GLOBAL_METHOD, String.class);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * invoke with a null target needs a static method; a lookup failure or an exception thrown by
     * the method itself (wrapped by reflection) is caught, self-logged with the raw config text,
     * and gives false.
     */
    private boolean updateEagleeyeAppConfiguration(String configInfo) {
        try {
            Class<?> binderClazz = EagleEye.class.getClassLoader().loadClass(DIAMOND_EAGLEEYE_CLASS);
            Method updateConfig = binderClazz.getMethod(DIAMOND_EAGLEEYE_APP_METHOD, String.class);
            updateConfig.invoke(null, configInfo);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Update eagleeye app config fail! Configinfo is " + configInfo);
            return false;
        }
        return true;
    }

    /**
     * Same reflective path as the app update, but calls the global update method, so a failed
     * global update never affects the app-level one.
     */
    private boolean updateEagleeyeGlobalConfiguration(String configInfo) {
        try {
            Class<?> binderClazz = EagleEye.class.getClassLoader().loadClass(DIAMOND_EAGLEEYE_CLASS);
            Method updateConfig = binderClazz.getMethod(DIAMOND_EAGLEEYE_GLOBAL_METHOD, String.class);
            updateConfig.invoke(null, configInfo);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Update eagleeye global config fail! Configinfo is " + configInfo);
            return false;
        }
        return true;
    }
}
