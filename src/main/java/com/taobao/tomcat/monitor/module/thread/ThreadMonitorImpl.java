package com.taobao.tomcat.monitor.module.thread;

import com.taobao.tomcat.monitor.framework.annotation.MonitorModule;
import com.taobao.tomcat.monitor.rest.thread.ThreadInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;

import org.jvnet.hk2.annotations.Service;

@Service
@MonitorModule(value = "ThreadMonitor")
public class ThreadMonitorImpl implements ThreadMonitor, ThreadMonitorMBean {
	/**
	 * Thread CPU times are read from this bean in nanoseconds; a reading of -1 means the time is
	 * unavailable for that thread.
	 */
	private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	/**
	 * Sorts highest CPU percentage first; equal percentages compare as 0, so their relative order
	 * is kept by the stable sort.
	 */
	private Comparator<ThreadInfo> defaultComparator = new Comparator<ThreadInfo>() {
		@Override
		public int compare(ThreadInfo o1, ThreadInfo o2) { // descending by CPU percentage
			final long l1 = o1.getCpuPercentage();
			final long l2 = o2.getCpuPercentage();
			// If 1 < 2
			if (l1 < l2) {
				return 1;
			}

			// If 1 > 2
			if (l1 > l2) {
				return -1;
			}

			// If 1 == 2
			return 0;
		}
	};

	@Override
	public List<ThreadInfo> getThreadList(int sampleInterval) {
		// A topN of -1 means no limit, so every enumerated thread is returned.
		return this.getThreadList(sampleInterval, -1, this.defaultComparator);
	}

	@Override
	public List<ThreadInfo> getThreadList(int sampleInterval, List<Long> threadIDs) {
		// Only listed IDs that belong to live threads are kept; unknown IDs are dropped without
		// error.
		List<ThreadInfo> threads = this.getThreads(threadIDs);
		this.calculateCpuUsage(threads, sampleInterval);
		Collections.sort(threads, this.defaultComparator);
		return threads;
	}

	@Override
	public List<ThreadInfo> getThreadList(int sampleInterval, int topN, Comparator comparator) {
		// A null ID list means every thread in the JVM is included.
		List<ThreadInfo> threads = this.getThreads(null);
		this.calculateCpuUsage(threads, sampleInterval);
		Collections.sort(threads, comparator == null ? this.defaultComparator : comparator);
		if(topN > 0){
			// The result is a view backed by the sorted list; a topN larger than the thread count
			// returns all threads.
			return threads.subList(0, Math.min(topN, threads.size()));	
		}
		return threads;
	}

	@Override
	public long[] findDeadlockedThreads() {
		return this.threadMXBean.findDeadlockedThreads();
	}

	/**
	 * CPU times of all threads taken by snapshotThreads, oldest first.
	 */
	private final LinkedList<ThreadSnapshot> snapshots = new LinkedList<ThreadSnapshot>();

	private int threadInfoSnapshotSize = 10;

	@Override
	public TabularData getThreadInfo() {
		TabularData result = new TabularDataSupport(ThreadMonitorMBeanHelper.getThreadInfoListType());
		for (ThreadInfo thread : this.getThreads(null)) {
			Map<String, Object> items = new HashMap<String, Object>();
			items.put(THREAD_ID, thread.getId());
			items.put(THREAD_NAME, thread.getName());
			items.put(THREAD_STATE, thread.getState());
			result.put(ThreadMonitorMBeanHelper.getThreadInfo(items));
		}
		return result;
	}

	/**
	 * CPU use of the threads, all of them for null ids, in percent of one CPU, from the snapshot
	 * taken interval snapshots before the newest (or the oldest kept) until now. Empty before the
	 * first snapshot.
	 */
	@Override
	public TabularData getCpuTimeInfo(long[] threadIds, int interval) {
		return toCpuInfo(this.cpuUsage(threadIds, interval), -1, 0);
	}

	/**
	 * The threads using at least cpuPercentageThreshold percent of one CPU over all the kept
	 * snapshots, and the busiest ones besides until there are minThreadSize.
	 */
	@Override
	public TabularData getBusyThreads(double cpuPercentageThreshold, int minThreadSize) {
		return toCpuInfo(this.cpuUsage(null, Integer.MAX_VALUE), cpuPercentageThreshold, minThreadSize);
	}

	@Override
	public synchronized void snapshotThreads() {
		Map<Long, Long> cpuTimes = new HashMap<Long, Long>();
		for (long id : this.threadMXBean.getAllThreadIds()) {
			cpuTimes.put(id, this.threadMXBean.getThreadCpuTime(id));
		}
		this.snapshots.addLast(new ThreadSnapshot(System.currentTimeMillis(), cpuTimes));
		while (this.snapshots.size() > this.threadInfoSnapshotSize) {
			this.snapshots.removeFirst();
		}
	}

	@Override
	public synchronized void setThreadInfoSnapshotSize(int maxSize) {
		this.threadInfoSnapshotSize = maxSize;
	}

	@Override
	public synchronized int getThreadInfoSnapshotSize() {
		return this.threadInfoSnapshotSize;
	}

	/**
	 * Drops the snapshots taken before the deadline, in epoch milliseconds, but never the newest.
	 */
	@Override
	public synchronized void cleanUpThreadInfo(long deadline) {
		while (this.snapshots.size() > 1 && this.snapshots.getFirst().time < deadline) {
			this.snapshots.removeFirst();
		}
	}

	/**
	 * Each live thread with its CPU use since the chosen snapshot, busiest first.
	 */
	private synchronized List<Object[]> cpuUsage(long[] threadIds, int back) {
		List<Object[]> usages = new ArrayList<Object[]>();
		if (this.snapshots.isEmpty()) {
			return usages;
		}
		ThreadSnapshot base = this.snapshots.get(Math.max(0, this.snapshots.size() - 1 - back));
		long elapsed = System.currentTimeMillis() - base.time;
		List<Long> ids = null;
		if (threadIds != null) {
			ids = new ArrayList<Long>();
			for (long id : threadIds) {
				ids.add(id);
			}
		}
		for (ThreadInfo thread : this.getThreads(ids)) {
			long cpu = this.threadMXBean.getThreadCpuTime(thread.getId());
			Long before = base.cpuTimes.get(thread.getId());
			// a thread born since the snapshot counts from zero; -1 means unknown
			long delta = cpu < 0 ? 0 : cpu - (before == null || before < 0 ? 0 : before);
			// nanoseconds of CPU over milliseconds of wall clock, in percent
			usages.add(new Object[] {thread, elapsed > 0 ? delta / (elapsed * 10000.0) : 0.0});
		}
		Collections.sort(usages, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] o1, Object[] o2) {
				return Double.compare((Double) o2[1], (Double) o1[1]);
			}
		});
		return usages;
	}

	private static TabularData toCpuInfo(List<Object[]> usages, double threshold, int minSize) {
		TabularData result = new TabularDataSupport(ThreadMonitorMBeanHelper.getThreadCpuInfoListType());
		for (Object[] usage : usages) {
			ThreadInfo thread = (ThreadInfo) usage[0];
			double percentage = (Double) usage[1];
			if (percentage < threshold && result.size() >= minSize) {
				break;
			}
			Map<String, Object> items = new HashMap<String, Object>();
			items.put(THREAD_ID, thread.getId());
			items.put(THREAD_STATE, thread.getState());
			items.put(THREAD_NAME, thread.getName());
			items.put(CPU_PERCENTAGE, String.format("%.2f", percentage));
			result.put(ThreadMonitorMBeanHelper.getThreadCpuInfo(items));
		}
		return result;
	}

	private static class ThreadSnapshot {

		private final long time;

		private final Map<Long, Long> cpuTimes;

		ThreadSnapshot(long time, Map<Long, Long> cpuTimes) {
			this.time = time;
			this.cpuTimes = cpuTimes;
		}
	}

	/**
	 * Percentages are shares of the CPU time used by the listed threads only, so they add up to
	 * about 100 rather than to machine load.
	 */
	private void calculateCpuUsage(List<ThreadInfo> threads, int sampleInterval) {
		// Record the cpu time of each thread for time 1
		Map<Long, Long> times1 = new HashMap<Long, Long>();
		for (ThreadInfo thread : threads) {
			long cpu = this.threadMXBean.getThreadCpuTime(thread.getId());
			times1.put(thread.getId(), cpu);
		}

		// Sleep the defined sample interval
		try {
			// An interrupt ends the sleep early, so the sample is shorter and the deltas are
			// smaller.
			Thread.sleep(sampleInterval);
		} catch (InterruptedException e) {
			// Restore the interrupted status
			Thread.currentThread().interrupt();
		}

		// Loop through the thread ids and get the updated cpu usage for time 2
		Map<Long, Long> times2 = new HashMap<Long, Long>(threads.size());
		for (ThreadInfo thread : threads) {
			long cpu = this.threadMXBean.getThreadCpuTime(thread.getId());
			times2.put(thread.getId(), cpu);
		}

		// Calculate the sum of total CPU cycles between both samples
		long total = 0;
		Map<Long, Long> deltas = new HashMap<Long, Long>(threads.size());
		for (Long id : times2.keySet()) {
			// delta is the earlier reading minus the later one, so it is never positive.
			long later = times2.get(id);
			long earlier = times1.get(id);
			// If either reading is -1, it is replaced by the other, so that thread contributes a
			// delta of 0.
			if (later == -1) {
				later = earlier;
			} else if (earlier == -1) {
				earlier = later;
			}
			long delta = earlier - later;
			deltas.put(id, delta);
			total += delta;
		}

		// Set the CPU percentages on the threads data
		for (ThreadInfo thread : threads) {
			// Integer division comes before rounding. For example, 30 of 70 gives 3000/70 = 42,
			// and a negative delta over a negative total still gives a positive share.
			long cpu = total == 0 ? 0 : Math.round((deltas.get(thread.getId()) * 100) / total);
			thread.setCpuPercentage(cpu);
			// The displayed time is the cumulative CPU time at the second reading, not the time
			// used during the interval.
			String cpuTime = this.parseCpuTime(times2.get(thread.getId()));
			thread.setCpuTime(cpuTime);
		}
	}

	/**
	 * Walks up to the topmost group so enumeration covers every thread, not just the caller's
	 * group.
	 */
	private ThreadGroup getRootThreadGroup() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	private List<ThreadInfo> getThreads(List<Long> threadIDs) {
		// Get the root thread group
		ThreadGroup root = this.getRootThreadGroup();
		// Enumerate all threads
		Thread[] threads = new Thread[root.activeCount()];
		// enumerate silently drops threads that do not fit, so a full array may mean some were
		// missed; the array is doubled until it holds every thread.
		while (root.enumerate(threads) == threads.length) {
			threads = new Thread[threads.length * 2];
		}

		List<ThreadInfo> threadList = new ArrayList<ThreadInfo>();
		// Loop through the threads in the thread group and add them
		for (Thread thread : threads) {
			// Slots past the enumerated count stay null.
			if (thread != null && (threadIDs == null || threadIDs.contains(thread.getId()))) {
				ThreadInfo threadInfo = new ThreadInfo();
				threadInfo.setId(thread.getId());
				threadInfo.setName(thread.getName());
				threadInfo.setState(thread.getState().name());
				// A thread that has already ended has no group, and shows none.
				ThreadGroup group = thread.getThreadGroup();
				threadInfo.setGroup(group == null ? null : group.getName());
				threadInfo.setDaemon(thread.isDaemon());
				threadInfo.setPriority(thread.getPriority());
				threadInfo.setInterrupted(thread.isInterrupted());
				threadList.add(threadInfo);
			}
		}

		return threadList;
	}

	/**
	 * Nanoseconds are formatted as h:mm:ss. For example, 3,725,000,000,000 ns gives 1:02:05. A -1
	 * input gives 0:00:00.
	 */
	private String parseCpuTime(long cpuTime) {
		// The resulting cpu time for calculations
		long cpuTimeCalc = cpuTime;

		// Convert to seconds
		long seconds = cpuTimeCalc / 1000000000L;

		// Find the number of minutes
		long min = (seconds / 60);

		// Find the number of hours
		long hour = (min / 60);

		// The return result
		String result = "%1$d:%2$02d:%3$02d";
		result = String.format(result, hour, min % 60, seconds % 60);

		return result;
	}
}
