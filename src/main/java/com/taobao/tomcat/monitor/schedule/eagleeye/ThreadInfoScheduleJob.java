/*
 * Samples JVM thread statistics from the platform ThreadMXBean and writes them to the "tomcat"
 * EagleEye stat logger under the key "thread". Each run records three things in order: a per-state
 * thread histogram, the overall thread counts, and CPU and user time for each live thread. The
 * state step and the CPU step each take their own snapshot of thread ids, so a thread may appear
 * in one and not the other.
 */
package com.taobao.tomcat.monitor.schedule.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;
import com.taobao.tomcat.monitor.framework.domain.ScheduleJobSupport;

import java.lang.Thread.State;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.jvnet.hk2.annotations.Service;

@Deprecated
@Service
public class ThreadInfoScheduleJob extends ScheduleJobSupport{
	
	private static final String	LOGGER = "tomcat";
	private static final String	MAIN_KEY = "thread";
	
	private static final StatLogger statLogger = EagleEye.statLogger( LOGGER );
	
	private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
	
	@Override
	public boolean permitAdd() {
		return true ;
	}

	@Override
	public void run() throws Exception {
		logThreadState();
		logThreadCount();
		logThreadCpuTime();
	}
	
	private void logThreadState(){
		// The returned array has the same length as the id array, with null for any thread that
		// ended between the two calls.
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
		if( threadInfos == null ){
			return;
		}
		
		int newCount = 0;
		int runnableCount = 0;
		int blockedCount = 0;
		int waitingCount = 0;
		int timedWaitingCount = 0;
		int terminatedCount = 0;

		// Each thread matches at most one state, so the six counters sum to no more than the
		// number of ids. A thread that exited before its info was read has a null slot.
		for( ThreadInfo info:threadInfos ){
			if( info == null ){continue;}
			State state = info.getThreadState();
			if( State.NEW == state ){newCount++;};
			if( State.RUNNABLE == state ){runnableCount++;};
			if( State.BLOCKED == state ){blockedCount++;};
			if( State.WAITING == state ){waitingCount++;};
			if( State.TIMED_WAITING == state ){timedWaitingCount++;};
			if( State.TERMINATED == state ){terminatedCount++;};
		}
		
		// Values are written by position: new, runnable, blocked, waiting, timed waiting,
		// terminated.
		statLogger.stat(MAIN_KEY, "state").arraySet( new long[]{newCount,runnableCount,blockedCount,
				waitingCount,timedWaitingCount,terminatedCount} );
	}
	
	private void logThreadCount(){
		// Values are written by position: live threads, daemon threads, peak live count, and
		// threads started since the JVM began.
		statLogger.stat(MAIN_KEY, "count").arraySet(
				new long[] { threadMXBean.getThreadCount(), threadMXBean.getDaemonThreadCount(),
						threadMXBean.getPeakThreadCount(), threadMXBean.getTotalStartedThreadCount() }
				);
	}

	private void logThreadCpuTime(){
		if( !threadMXBean.isThreadCpuTimeSupported() ){
			return ;
		}
		
		// With measurement disabled the per-thread times would read -1, so nothing is logged.
		if( !threadMXBean.isThreadCpuTimeEnabled() ){
			return ;
		}

		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
		for( ThreadInfo info:threadInfos ){
			if( info == null ){continue;}
			long tid = info.getThreadId();
			//去掉在解析过程中会影响数组的'|'和','
			String threadName = info.getThreadName()!=null?info.getThreadName().replaceAll("\\|","-").replaceAll(",", ""):"null";
			// The thread id is appended so that threads sharing a name stay separate entries; both
			// times are in nanoseconds, and -1 if the thread has since ended.
			statLogger.stat(MAIN_KEY, "cputime",threadName+"-"+tid).arraySet( new long[]{threadMXBean.getThreadCpuTime(tid),threadMXBean.getThreadUserTime(tid)} );
		}
	}
}
