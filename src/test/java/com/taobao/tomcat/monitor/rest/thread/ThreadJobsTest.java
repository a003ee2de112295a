/*
 * Checks the list, busy, cpu, deadlock and stack thread jobs, in JSON and text form, against
 * threads the test makes itself. Class setup starts the monitor and one daemon thread,
 * busy-spinner, that loops forever, so it is always alive and always using CPU for the tests that
 * look for it. The deadlock test adds two threads of its own that stay blocked for the rest of the
 * run. One test skips HTTP and calls the monitor bean directly through
 * MonitorTestSupport.whileThreadsComeAndGo.
 */
package com.taobao.tomcat.monitor.rest.thread;

import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.tomcat.monitor.MonitorTestSupport;
import com.taobao.tomcat.monitor.module.thread.ThreadMonitorMBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

public class ThreadJobsTest {

    private static Thread spinner;

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
        spinner = new Thread("busy-spinner") {
            @Override
            public void run() {
                // n is never read; it only gives the loop work to do on every pass.
                long n = 0;
                while (true) {
                    n += System.nanoTime() % 7;
                }
            }
        };
        // As a daemon, the endless loop does not keep the JVM alive once the tests end.
        spinner.setDaemon(true);
        spinner.start();
    }

    @Test
    public void threadListHasOurThread() throws Exception {
        // The JSON check looks for the name in quotes and the text check looks for a table cell,
        // so each form is checked on its own.
        assertTrue(json("/thread/list").toString().contains("\"busy-spinner\""));
        assertTrue(text("/thread/list").contains("| busy-spinner "));
    }

    @Test
    public void threadsThatEndWhileListedDoNotFailTheList() throws Exception {
        // Taken from the locator rather than over HTTP, so getThreadInfo runs inside
        // whileThreadsComeAndGo. The test passes as long as nothing thrown escapes that call.
        final ThreadMonitorMBean monitor = MonitorTestSupport.locator().getService(ThreadMonitorMBean.class);
        MonitorTestSupport.whileThreadsComeAndGo(new Callable<Object>() {
            @Override
            public Object call() {
                return monitor.getThreadInfo();
            }
        });
    }

    @Test
    public void busyThreadsAreTheTopNByCpuShare() throws Exception {
        // topN=3 asks for three threads. The spinner, busy all the time, must rank first, and the
        // entries must be in falling cpuPercentage order, checked here for the first two.
        JsonNode busy = json("/thread/busy?topN=3&interval=500");
        assertEquals(3, busy.size());
        assertEquals("busy-spinner", busy.get(0).get("name").asText());
        assertTrue(busy.get(0).get("cpuPercentage").asLong() >= busy.get(1).get("cpuPercentage").asLong());
    }

    @Test
    public void cpuIsGivenForTheAskedThreadsOnly() throws Exception {
        // The tids list mixes the spinner's id, a non-number x and this thread's id. The x is
        // dropped without failing the request, and the reply holds only the two ids asked for, in
        // the order they were given.
        JsonNode threads = json("/thread/cpu?tids=" + spinner.getId() + ",x," + Thread.currentThread().getId());
        Set<Long> ids = new HashSet<Long>();
        for (JsonNode thread : threads) {
            ids.add(thread.get("id").asLong());
        }
        assertEquals(new HashSet<Long>(Arrays.asList(spinner.getId(), Thread.currentThread().getId())), ids);
        assertEquals(spinner.getId(), threads.get(0).get("id").asLong());
    }

    @Test
    public void deadlockIsFoundOnceWeMakeOne() throws Exception {
        // Before any locks are taken there is no deadlock: the JSON form is an empty array and the
        // text form gives a message.
        assertEquals(0, json("/thread/deadlock").size());
        assertTrue(text("/thread/deadlock").contains("Deadlock not found."));

        final Object a = new Object();
        final Object b = new Object();
        // The two threads take the same two locks in opposite order, which makes a lock-order
        // deadlock.
        Thread first = lockBoth("deadlock-first", a, b);
        Thread second = lockBoth("deadlock-second", b, a);
        // Polls every 10 ms until both threads are BLOCKED. The 200 ms sleep in lockBoth lets each
        // thread hold its first lock before it asks for the second.
        while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        Set<Long> ids = new HashSet<Long>();
        for (JsonNode info : json("/thread/deadlock")) {
            ids.add(info.get("id").asLong());
        }
        // Exactly the two new threads are reported, since the spinner and the test thread hold no
        // locks.
        assertEquals(new HashSet<Long>(Arrays.asList(first.getId(), second.getId())), ids);
        assertTrue(text("/thread/deadlock").contains("\"deadlock-second\""));
    }

    @Test
    public void stackShowsEveryThreadsFrames() throws Exception {
        boolean found = false;
        for (JsonNode info : json("/thread/stack")) {
            if (info.get("id").asLong() == spinner.getId()) {
                // The spinner's trace shows it running in this class's anonymous thread, whose
                // class name starts with ThreadJobsTest.
                found = info.get("stacktrace").asText().contains("ThreadJobsTest");
            }
        }
        assertTrue(found);
        assertTrue(text("/thread/stack").contains("\"busy-spinner\""));
    }

    /**
     * Starts a daemon thread that locks first, sleeps 200 ms, then locks second. If second is
     * free, the thread notifies on it and lets both locks go; an interrupt during the sleep ends
     * the thread before it takes the second lock. Called twice with the locks swapped, the two
     * threads each wait for the other's lock forever.
     */
    private static Thread lockBoth(String name, final Object first, final Object second) {
        Thread thread = new Thread(name) {
            @Override
            public void run() {
                synchronized (first) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (second) {
                        second.notify();
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
