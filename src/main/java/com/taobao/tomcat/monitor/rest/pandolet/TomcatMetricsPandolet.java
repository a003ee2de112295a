/*
 * Publishes Tomcat connector HTTP and thread statistics as pandolet metrics, and per-type request
 * failure counts as gauges registered with MetricManager. Each metric getter calls
 * refreshIfNessesary, which re-reads the connector monitor at most once per TTL under a lock and
 * caches the values in two arrays indexed by enum ordinals and in a concurrent map. init must run
 * before any getter, since it creates the arrays, locks and timestamp. The monitor is either
 * injected or looked up lazily from the "tomcat-monitor" service locator, and the failure gauges
 * read the map without triggering a refresh.
 */
package com.taobao.tomcat.monitor.rest.pandolet;

import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.taobao.pandora.pandolet.annotation.Metric;
import com.taobao.pandora.pandolet.domain.PandoletConfig;
import com.taobao.pandora.pandolet.domain.PandoletSupport;
import com.taobao.tomcat.monitor.module.connector.ConnectorMonitor;
import com.taobao.tomcat.monitor.rest.connector.ConnectorGlobalStats;
import com.taobao.tomcat.monitor.rest.connector.ConnectorThreadInfo;
import com.taobao.tomcat.monitor.rest.connector.RequestFailureStat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.jvnet.hk2.annotations.Service;

/**
 * Tomcat metrics, including: 1) http, 2) threads
 * 
 */
@Service
public class TomcatMetricsPandolet extends PandoletSupport {
	/**
	 * Each name becomes the type tag of one registered gauge; failure counts the monitor reports
	 * under other keys are still stored in the map but have no gauge.
	 */
	private static final String[] failureTypes = new String[] { "PARAMETERS_PARSE_FAILURE",
	"REQUEST_POST_TOO_LARGE_FAILURE",
	"REQUEST_CHUNKED_POST_TOO_LARGE_FAILURE",
	"FILE_UPLOAD_MAX_SIZE_EXCEEDED_FAILURE",
	"INVALID_CONTENT_TYPE_FAILURE",
	"FILE_UPLOAD_EXCEPTION",
	"MAX_POST_SIZE_EXCEEDED_FAILURE" };
	
	/**
	 * May stay null after construction; getConnectorMonitor then resolves it on first use.
	 */
	@Inject
	private ConnectorMonitor connectorMonitor;
	
	/**
	 * Indexed by HttpMetrics ordinal and sized in init, so it is null until init runs.
	 */
	private long[] httpMetrics;
	private int[] threadMetrics;
	private final Map<String, Integer> httpFailureStat = new ConcurrentHashMap<String, Integer>();
	/**
	 * Holds the time of the last collection; because init sets it to the current time, no
	 * collection happens until the TTL has passed and getters return the array defaults of 0 until
	 * then.
	 */
	private AtomicLong lastCollectTime;
	private Object collectLock;
	/**
	 * Milliseconds a collected snapshot stays valid before a getter triggers a new collection.
	 */
	private long dataTTL = 5000L;
	private Object connectorMonitorLock;
	
	@Override
	public void init(PandoletConfig config) {
	    super.init(config);
	    httpMetrics = new long[HttpMetrics.values().length];
	    threadMetrics = new int[ThreadMetrics.values().length];
	    this.lastCollectTime = new AtomicLong(System.currentTimeMillis());
	    this.collectLock = new Object();
	    this.connectorMonitorLock = new Object();
	    // The gauges only need httpFailureStat, which is assigned at construction, so registering
	    // them last is not order-sensitive with respect to the arrays.
	    this.registerHttpFailureType();
    }
	
	private void registerHttpFailureType(){
		for(String type : failureTypes){
			HttpFailureGauge gauge = new HttpFailureGauge(type);
			// All seven gauges share one metric name under the "tomcat" group and differ only by
			// the type tag.
			MetricName metricName = MetricName.build("middleware.tomcat.http.failure.count").tagged("type", type);
			MetricManager.register("tomcat", metricName, gauge);
		}
	}
	
	private class HttpFailureGauge implements Gauge<Integer>{
		private String failureType;
		public HttpFailureGauge(String failureType){
			this.failureType = failureType;
		}

		@Override
        public Integer getValue() {
			// The gauge reads the shared concurrent map directly, with no TTL refresh, so it
			// reports whatever the last metric read collected.
			Integer result = httpFailureStat.get(this.failureType);
			// A type the monitor has not reported yet reads as 0 rather than null.
			if(result == null){
				return 0;
			}
	        return result;
        }
		
	}
	
	/**
	 * Constant order only fixes array positions; the arrays are sized from values().length, so
	 * adding a constant needs no other size change.
	 */
	private static enum HttpMetrics {
		REQUEST_COUNT, PROCESSING_TIME, ERROR_COUNT, MAX_TIME, MAX_START_TIME, BYTES_SENT, BYTES_RECEIVED
	}

	private static enum ThreadMetrics {
		BUSY_COUNT, TOTAL_COUNT, MIN_POOL_SIZE, MAX_POOL_SIZE
	}

	@Metric(name = "middleware.tomcat.http.request_count")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total http request count")
	public long getTotalRequestCount() {
		// Every getter follows this pattern: refresh if stale, then read one cached slot, so one
		// call can refresh the values other getters return.
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.REQUEST_COUNT.ordinal()];
	}

	@Metric(name = "middleware.tomcat.http.request.processing_time")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total http request processing time")
	public long getTotalRequestProcessTime() {
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.PROCESSING_TIME.ordinal()];
	}

	@Metric(name = "middleware.tomcat.http.request.error_count")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total http request error count")
	public long getTotalErrorCount() {
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.ERROR_COUNT.ordinal()];
	}

	@Metric(name = "middleware.tomcat.http.request.max_time")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get max http request processing time")
	public long getMaxRequestProcessingTime() {
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.MAX_TIME.ordinal()];
	}

	@Metric(name = "middleware.tomcat.http.request.max_start_time")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get the start time of the request that cost longest time to process")
	public long getMaxRequestStartTime() {
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.MAX_START_TIME.ordinal()];
	}

	@Metric(name = "middleware.tomcat.http.request.bytes_sent")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get number of bytes sent")
	public long getNumberOfBytesSent() {
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.BYTES_SENT.ordinal()];
	}

	@Metric(name = "middleware.tomcat.http.request.bytes_received")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get number of bytes received")
	public long getNumberOfBytesReceived() {
		refreshIfNessesary();
		return httpMetrics[HttpMetrics.BYTES_RECEIVED.ordinal()];
	}

	@Metric(name = "middleware.tomcat.thread.busy_count")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total busy thread count")
	public int getTotalBusyThreadCount() {
		refreshIfNessesary();
		return threadMetrics[ThreadMetrics.BUSY_COUNT.ordinal()];
	}

	@Metric(name = "middleware.tomcat.thread.total_count")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total thread count")
	public int getTotalhreadCount() {
		refreshIfNessesary();
		return threadMetrics[ThreadMetrics.TOTAL_COUNT.ordinal()];
	}

	@Metric(name = "middleware.tomcat.thread.min_pool_size")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total thread count")
	public int getThreadMinPoolSize() {
		refreshIfNessesary();
		return threadMetrics[ThreadMetrics.MIN_POOL_SIZE.ordinal()];
	}

	@Metric(name = "middleware.tomcat.thread.max_pool_size")
	@com.taobao.pandora.pandolet.annotation.Service(description = "get total thread count")
	public int getThreadMaxPoolSize() {
		refreshIfNessesary();
		return threadMetrics[ThreadMetrics.MAX_POOL_SIZE.ordinal()];
	}

	public void refreshIfNessesary() {
		// The unlocked check keeps the common fresh case free of locking; for example with
		// lastCollectTime 10000, a call at 15001 gives 5001 > 5000 and refreshes, while a call at
		// 15000 does not.
		if (System.currentTimeMillis() - lastCollectTime.get() > this.dataTTL) {
			synchronized (collectLock) {
				// Rechecked inside the lock so threads that queued behind a collecting thread see
				// the new timestamp and skip a second collection.
				if (System.currentTimeMillis() - lastCollectTime.get() > this.dataTTL) {
					getTomcatMetrics();
					// Set only after collection returns, so if getTomcatMetrics throws the
					// timestamp is unchanged and the next getter call tries again.
					lastCollectTime.set(System.currentTimeMillis());
				}
			}
		}
	}

	private ConnectorMonitor getConnectorMonitor() {
		// Uses its own lock, separate from collectLock, so the lookup happens at most once even
		// when called concurrently.
		synchronized (this.connectorMonitorLock) {
			if (this.connectorMonitor == null) {
				ServiceLocator serviceLocator = ServiceLocatorFactory.getInstance().find("tomcat-monitor");
				this.connectorMonitor = ServiceLocatorUtilities.getService(serviceLocator,
				        ConnectorMonitor.class.getName());
			}
			return this.connectorMonitor;
		}
	}

	// only the first entry of each list is collected
	private void getTomcatMetrics() {
		// An empty list leaves the previous values in place, since nothing in the array is
		// cleared.
		List<ConnectorGlobalStats> globalStatsList = getConnectorMonitor().getConnectorGlobalStats();
		for (ConnectorGlobalStats tmp : globalStatsList) {
			httpMetrics[HttpMetrics.REQUEST_COUNT.ordinal()] = tmp.getRequestCount();
			httpMetrics[HttpMetrics.PROCESSING_TIME.ordinal()] = tmp.getProcessingTime();
			httpMetrics[HttpMetrics.ERROR_COUNT.ordinal()] = tmp.getErrorCount();
			httpMetrics[HttpMetrics.MAX_TIME.ordinal()] = tmp.getMaxTime();
			httpMetrics[HttpMetrics.MAX_START_TIME.ordinal()] = tmp.getMaxStartTime();
			httpMetrics[HttpMetrics.BYTES_RECEIVED.ordinal()] = tmp.getBytesReceived();
			httpMetrics[HttpMetrics.BYTES_SENT.ordinal()] = tmp.getBytesSent();
			break;
		}

		// The monitor getter is called again here, but after the first call the field is set and
		// no lookup repeats.
		List<ConnectorThreadInfo> threadInfoList = getConnectorMonitor().getConnectorThreadInfo();
		for (ConnectorThreadInfo tmp : threadInfoList) {
			threadMetrics[ThreadMetrics.BUSY_COUNT.ordinal()] = tmp.getThreadBusy();
			threadMetrics[ThreadMetrics.TOTAL_COUNT.ordinal()] = tmp.getThreadCount();
			threadMetrics[ThreadMetrics.MIN_POOL_SIZE.ordinal()] = tmp.getMinPoolSize();
			threadMetrics[ThreadMetrics.MAX_POOL_SIZE.ordinal()] = tmp.getMaxPoolSize();
			break;
		}
		
		// Entries are overwritten key by key without clearing, so a type missing from a newer
		// snapshot keeps its last reported count.
		List<RequestFailureStat> requestFailureStats = getConnectorMonitor().getRequestFailureStats();
		for (RequestFailureStat tmp : requestFailureStats) {
			Map<String, Integer> failureStatMap = tmp.getRequestFailureCounts();
			for (Map.Entry<String, Integer> entry : failureStatMap.entrySet()){
				this.httpFailureStat.put(entry.getKey(), entry.getValue());
			}
			break;
		}
	}

	/**
	 * Returns a fixed identifier independent of configuration.
	 */
	public String getName() {
		return "TomcatMetricsPandolet";
	}
}
