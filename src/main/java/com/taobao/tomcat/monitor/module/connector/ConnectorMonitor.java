package com.taobao.tomcat.monitor.module.connector;

import com.taobao.tomcat.monitor.rest.connector.ConnectorGlobalStats;
import com.taobao.tomcat.monitor.rest.connector.ConnectorStat;
import com.taobao.tomcat.monitor.rest.connector.ConnectorThreadInfo;
import com.taobao.tomcat.monitor.rest.connector.RequestFailureStat;
import com.taobao.tomcat.monitor.rest.connector.SlowConnectionInfo;
import com.taobao.tomcat.monitor.util.JMXUtils;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jvnet.hk2.annotations.Contract;

/**
 * The connectors of the Tomcat server, read from its MBeans.
 */
@Contract
public interface ConnectorMonitor {

    /**
     * Matches any domain and any further keys, so every connector's processor is found.
     */
    ObjectName GLOBAL_REQUEST_PROCESSOR = JMXUtils.createObjectName("*:type=GlobalRequestProcessor,*");

    ObjectName REQUEST_PROCESSOR = JMXUtils.createObjectName("*:type=RequestProcessor,*");

    /**
     * Read as one pool per connector.
     */
    ObjectName CONNECTOR_THREAD_POOL = JMXUtils.createObjectName("*:type=ThreadPool,*");

    /**
     * The kinds of failed request, in the order of a processor's requestFailureCount array.
     */
    String[] REQUEST_FAILURE_TYPES = {"PARAMETERS_PARSE_FAILURE", "REQUEST_POST_TOO_LARGE_FAILURE",
            "REQUEST_CHUNKED_POST_TOO_LARGE_FAILURE", "FILE_UPLOAD_MAX_SIZE_EXCEEDED_FAILURE",
            "INVALID_CONTENT_TYPE_FAILURE", "FILE_UPLOAD_EXCEPTION", "MAX_POST_SIZE_EXCEEDED_FAILURE"};

    /**
     * The stages of a request processor, by the number its stage attribute gives; 7 is ended.
     */
    String[] REQUEST_PROCESSING_STAGES = {"NEW", "PARSE", "PREPARE", "SERVICE", "ENDINPUT", "ENDOUTPUT",
            "KEEPALIVE", "ENDED"};

    /**
     * An interface field, so it is taken once when the interface is initialized and shared by
     * every implementation.
     */
    MBeanServer mbeanServer = JMXUtils.getMBeanServer();

    /**
     * Returns one entry per connector.
     */
    List<ConnectorGlobalStats> getConnectorGlobalStats();

    List<RequestFailureStat> getRequestFailureStats();

    List<ConnectorThreadInfo> getConnectorThreadInfo();

    /**
     * @param alive leave out the processors whose request has ended
     */
    List<ConnectorStat> getConnectorStats(boolean alive);

    /**
     * millis is the least time a request has been running. 0 returns every running request.
     */
    List<SlowConnectionInfo> getSlowConnectionList(long millis);
}
