package com.taobao.tomcat.monitor.module.thread;

import com.taobao.tomcat.monitor.rest.thread.ThreadInfo;

import java.util.Comparator;
import java.util.List;

import org.jvnet.hk2.annotations.Contract;

/**
 * Implemented by a single service that samples per-thread CPU time, so each listing call blocks
 * for the sample interval in milliseconds.
 */
@Contract
public interface ThreadMonitor {

    /**
     * Return a list of Threads on the system.
     *
     * @param sampleInterval
     *        计算每个线程CPU时间的抽样间隔
     * @return 现场CPU时间的TOP list
     */
    List<ThreadInfo> getThreadList(int sampleInterval);

    /**
     * Return a list of Threads on the system.
     *
     * @param sampleInterval
     *        计算每个线程CPU时间的抽样间隔
     * @return 本地线程信息
     */
    List<ThreadInfo> getThreadList(int sampleInterval, List<Long> threadIDs);

    /**
     * Return a top list of Threads on the system.
     *
     * @param sampleInterval
     *        计算每个线程CPU时间的抽样间隔
     * @param topN
     *        返回前多少个线程信息
     * @param comparator
     *        对threadlist进行排序的compartor
     * @return 按照comparator返回topN以及其他相关信息
     */
    List<ThreadInfo> getThreadList(int sampleInterval, int topN, Comparator comparator);

    /**
     * Find cycles of threads that are in deadlock waiting to acquire object monitors or ownable
     * synchronizers.
     *
     * @return an array of IDs of the threads that are in deadlock. Returns null if no threads are
     *         deadlocked.
     */
    long[] findDeadlockedThreads();

}
