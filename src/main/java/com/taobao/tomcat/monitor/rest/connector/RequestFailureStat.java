/*
 * Pairs a connector name with a map from failure keys to their counts. It is built by the monitor
 * and is either serialized directly or printed line by line by the failure-stats resource.
 */
package com.taobao.tomcat.monitor.rest.connector;

import java.util.Map;

/**
 * Request failure counts of one connector.
 * 
 */
public class RequestFailureStat {
    String connectorName;

    Map<String, Integer> requestFailureCounts;

    public RequestFailureStat(String connectorName, Map<String, Integer> requestFailureCounts) {
        this.connectorName = connectorName;
        // The constructor stores the map reference it is given, so later changes made by the
        // caller show through this object.
        this.requestFailureCounts = requestFailureCounts;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public Map<String, Integer> getRequestFailureCounts() {
        return requestFailureCounts;
    }

    public void setRequestFailureCounts(Map<String, Integer> requestFailureCounts) {
        this.requestFailureCounts = requestFailureCounts;
    }

}
