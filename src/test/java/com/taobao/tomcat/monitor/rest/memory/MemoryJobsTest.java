/*
 * Compares the memory endpoints with the JVM's own management beans: heap and non-heap usage in a
 * requested unit, the memory pool names, and the buffer pools after a direct buffer is allocated.
 */
package com.taobao.tomcat.monitor.rest.memory;

import static com.taobao.tomcat.monitor.MonitorTestSupport.json;
import static com.taobao.tomcat.monitor.MonitorTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.taobao.tomcat.monitor.MonitorTestSupport;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemoryJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MonitorTestSupport.startMonitor();
    }

    @Test
    public void memoryInfoGivesHeapOrNonHeapInTheAskedUnit() throws Exception {
        long heapMax = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        JsonNode heap = json("/memory/info?type=heap&unit=kb");
        assertEquals(1, heap.size());
        // kb divides bytes by 1024 once. With no unit given, the expected value divides by 1024
        // twice (MB), so a 536,870,912-byte max gives 524,288 and 512.
        assertEquals(heapMax / 1024, heap.get(0).get("max").asLong());
        assertEquals("non_heap", json("/memory/info?type=non_heap").get(0).get("type").asText());
        assertEquals(heapMax / (1024 * 1024), json("/memory/info").get(0).get("max").asLong());
        String table = text("/memory/info?unit=gb");
        // The text form is expected to name the unit in upper case in its title.
        assertTrue(table, table.startsWith("Memory Statist (Unit=GB)") && table.contains("| NON_HEAP "));
    }

    @Test
    public void memoryPoolsAreTheJvmsPools() throws Exception {
        Set<String> expected = new HashSet<String>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            expected.add(pool.getName());
        }
        Set<String> listed = new HashSet<String>();
        for (JsonNode pool : json("/memory/pools")) {
            listed.add(pool.get("name").asText());
        }
        // Sets are compared, so the order of the pools does not matter.
        assertEquals(expected, listed);
        assertTrue(text("/memory/pools").contains(expected.iterator().next()));
    }

    @Test
    public void bufferPoolsCountTheDirectBufferWeMade() throws Exception {
        // The 3 MiB buffer is held in a local variable and read again in the assert.
        ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 1024 * 1024);
        double direct = 0;
        for (JsonNode pool : json("/memory/bufferpools?unit=byte")) {
            // Totals the direct pool's capacity. The assert uses >= because other direct buffers
            // count toward it too.
            direct += "direct".equals(pool.get("name").asText()) ? pool.get("totalCapacity").asDouble() : 0;
        }
        assertTrue(direct >= buffer.capacity());
        assertTrue(text("/memory/bufferpools?unit=mb").contains("| direct "));
    }
}
