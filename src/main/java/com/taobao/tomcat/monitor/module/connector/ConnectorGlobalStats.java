/*
 * Holds one sample of a connector's cumulative counters (bytes received and sent, errors,
 * processing time, requests) and, once delta is called with the previous sample, the change in
 * each counter and in time since then. A caller fills the fields through the setters and then
 * calls delta last, so the differences use the values just set.
 */
package com.taobao.tomcat.monitor.module.connector;

public class ConnectorGlobalStats {
	private long time;// 系统时间
	private long deltaTime;// 上次系统和当前系统的系统时间的差值
	private long bytesReceived;
	private long deltaBytesReceived;
	private long bytesSent;
	private long deltaBytesSend;

	private int errorCount;
	private int deltaErrorCount;

	/**
	 * maxTime and maxStartTime are carried as read; delta computes no difference for them.
	 */
	private long maxTime;
	private long maxStartTime;

	private long processingTime;
	private long deltaProcessingTime;
	private int requestCount;
	private int deltaRequestCount;

	// after set object set time first ,you should invoke the method last
	public void delta(final ConnectorGlobalStats old) {
		// With a null old sample, such as the first one taken, the delta fields are left
		// unchanged, which is 0 on a fresh object.
		if (old != null) {
			// Each delta is the current value minus the old one: with bytesReceived 5000 now and
			// 3000 before, deltaBytesReceived is 2000; a counter lower than its old value gives a
			// negative delta.
			this.deltaBytesReceived = this.bytesReceived
					- old.getBytesReceived();
			this.deltaBytesSend = this.bytesSent - old.getBytesSent();
			this.deltaErrorCount = this.errorCount - old.getErrorCount();
			this.deltaProcessingTime = this.processingTime
					- old.getProcessingTime();
			this.deltaRequestCount = this.requestCount - old.getRequestCount();

			// Relies on setTime having been called on this object; with time 60000 and old time
			// 30000, deltaTime is 30000, the gap between the two samples the other deltas span.
			this.deltaTime = this.time - old.getTime();
		}
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public void setBytesReceived(long bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public void setBytesSent(long bytesSent) {
		this.bytesSent = bytesSent;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	public long getDeltaTime() {
		return deltaTime;
	}

	public long getDeltaBytesReceived() {
		return deltaBytesReceived;
	}

	public long getDeltaBytesSend() {
		return deltaBytesSend;
	}

	public int getDeltaErrorCount() {
		return deltaErrorCount;
	}

	public long getDeltaProcessingTime() {
		return deltaProcessingTime;
	}

	public int getDeltaRequestCount() {
		return deltaRequestCount;
	}

	public long getMaxStartTime() {
		return maxStartTime;
	}

	public void setMaxStartTime(long maxStartTime) {
		this.maxStartTime = maxStartTime;
	}

	@Override
	public String toString() {
		return "ConnectorGlobalStats [time=" + time + ", deltaTime="
				+ deltaTime + ", bytesReceived=" + bytesReceived
				+ ", deltaBytesReceived=" + deltaBytesReceived + ", bytesSent="
				+ bytesSent + ", deltaBytesSend=" + deltaBytesSend
				+ ", errorCount=" + errorCount + ", deltaErrorCount="
				+ deltaErrorCount + ", maxTime=" + maxTime + ", maxStartTime="
				+ maxStartTime + ", processingTime=" + processingTime
				+ ", deltaProcessingTime=" + deltaProcessingTime
				+ ", requestCount=" + requestCount + ", deltaRequestCount="
				+ deltaRequestCount + "]";
	}

}
