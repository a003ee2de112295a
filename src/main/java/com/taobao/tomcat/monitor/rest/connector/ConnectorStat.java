package com.taobao.tomcat.monitor.rest.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * 该类用于在简单模式下，获取当前正在运行的Connector信息。
 * 
 * 使用该类，可以防止JSON数据过大
 *
 */
@JsonPropertyOrder({"name", "remoteAddr", "method", "currentUri", "stage", "requestProcessingTime", "averageProcessingTime"})
@JsonIgnoreProperties({"currentQueryString", "workerThreadName", "bytesReceived", "bytesSent", "errorCount", "maxTime", "maxStartTime", "processingTime", "requestCount"})
public class ConnectorStat extends ConnectorGlobalStats{
	// No-arg constructor for use by JSON libraries and reflective builders.
	public ConnectorStat(){
		
	}
	
	// name is inherited from ConnectorGlobalStats.
	public ConnectorStat(String connectorName){
		this.name = connectorName;
	}
	
	// Column order for plain-text output; keep in step with JsonPropertyOrder so text and JSON
	// list fields alike.
	public static final String[] outputFields = {"name", "remoteAddr", "method",  "currentUri", "stage", "requestProcessingTime", "averageProcessingTime"};
	
	private String remoteAddr;
	
	private String currentUri;
	
	// Hidden from JSON by JsonIgnoreProperties, along with workerThreadName and the inherited
	// totals, to keep the simple-mode payload small.
	private String currentQueryString;
	
	private String method;
	
	// Time of the request now running, unlike averageProcessingTime which covers the connector.
	private long requestProcessingTime;
	
	// Set and readable in code but never serialized to JSON.
	private String workerThreadName;
	
	private String stage;
	
	private long averageProcessingTime;

	/**
	 * @return the remoteAddr
	 */
	public String getRemoteAddr() {
		return remoteAddr;
	}

	/**
	 * @param remoteAddr the remoteAddr to set
	 */
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	/**
	 * @return the currentUri
	 */
	public String getCurrentUri() {
		return currentUri;
	}

	/**
	 * @param currentUri the currentUri to set
	 */
	public void setCurrentUri(String currentUri) {
		this.currentUri = currentUri;
	}

	/**
	 * @return the currentQueryString
	 */
	public String getCurrentQueryString() {
		return currentQueryString;
	}

	/**
	 * @param currentQueryString the currentQueryString to set
	 */
	public void setCurrentQueryString(String currentQueryString) {
		this.currentQueryString = currentQueryString;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the requestProcessingTime
	 */
	public long getRequestProcessingTime() {
		return requestProcessingTime;
	}

	/**
	 * @param requestProcessingTime the requestProcessingTime to set
	 */
	public void setRequestProcessingTime(long requestProcessingTime) {
		this.requestProcessingTime = requestProcessingTime;
	}

	/**
	 * @return the workerThreadName
	 */
	public String getWorkerThreadName() {
		return workerThreadName;
	}

	/**
	 * @param workerThreadName the workerThreadName to set
	 */
	public void setWorkerThreadName(String workerThreadName) {
		this.workerThreadName = workerThreadName;
	}

	/**
	 * @return the stage
	 */
	public String getStage() {
		return stage;
	}

	/**
	 * @param stage the stage to set
	 */
	public void setStage(String stage) {
		this.stage = stage;
	}

	/**
	 * @return the averageProcessingTime
	 */
	public long getAverageProcessingTime() {
		return averageProcessingTime;
	}

	/**
	 * @param averageProcessingTime the averageProcessingTime to set
	 */
	public void setAverageProcessingTime(long averageProcessingTime) {
		this.averageProcessingTime = averageProcessingTime;
	}
	
    
}
