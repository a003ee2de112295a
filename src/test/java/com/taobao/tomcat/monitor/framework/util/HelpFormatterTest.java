/*
 * Checks the text tables HelpFormatter draws for plain lists, output-field beans, maps and JMX
 * tabular data by comparing each result, character for character, with an expected string. Each
 * expected table alternates a separator line from dashes(), sized by hand to the row width, with
 * bar-delimited rows. The null and empty cases expect a single word in place of a table. A change
 * to padding, centering or column width in the formatter therefore shows up here as a mismatch.
 */
package com.taobao.tomcat.monitor.framework.util;

import static org.junit.Assert.assertEquals;

import com.taobao.tomcat.monitor.module.thread.ThreadMonitorMBean;
import com.taobao.tomcat.monitor.module.thread.ThreadMonitorMBeanHelper;
import com.taobao.tomcat.monitor.rest.connector.ConnectorThreadInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;

import org.junit.Test;

public class HelpFormatterTest {

    @Test
    public void listIsNumberedOneRowEach() {
        // Each list element gets its own row: the index counted from 1 in a cell four wide, then
        // the element padded to the longest element. Here "xyz" is 3 wide, so a row is 1+4+1+3+1 =
        // 10 characters, which matches the ten dashes.
        assertEquals("----------\n"
                + "|1   |ab |\n"
                + "----------\n"
                + "|2   |xyz|\n"
                + "----------\n", HelpFormatter.format(Arrays.asList("ab", "xyz")));
    }

    @Test
    public void beansTakeTheirColumnsFromOutputFields() {
        ConnectorThreadInfo info = new ConnectorThreadInfo();
        info.setName("http-8080");
        info.setThreadCount(10);
        info.setThreadBusy(2);
        info.setMinPoolSize(1);
        info.setMaxPoolSize(200);
        // separators are as long as the 68 characters of a row
        String line = dashes(68);
        // Each cell is a space, the value padded to the wider of its heading and its values, and a
        // space. "http-8080" is 9 wide, so the name cell is 11, and 1+12+14+13+14+14 gives the 68.
        assertEquals(line
                + "| name      | threadCount | threadBusy | minPoolSize | maxPoolSize |\n" + line
                + "| http-8080 | 10          | 2          | 1           | 200         |\n" + line,
                HelpFormatter.formatPojoObjectList(Collections.singletonList(info), ConnectorThreadInfo.outputFields));
    }

    @Test
    public void mapIsTwoColumnsUnderItsHeadAndArraysAreJoined() {
        // A LinkedHashMap keeps insertion order, so the rows must come out in the order the keys
        // are put.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("sar", "2.1");
        // Arrays are expected in "[a, b]" form, and the empty array at the next key as "[]".
        map.put("plugins", new String[] {"a", "b"});
        map.put("none", new String[0]);
        map.put("home", "/home/admin/taobao-tomcat-production-7.0");
        // The key column is 7 wide ("plugins") and the longest value is 40, each with a space
        // either side, plus three bars: 9 + 42 + 3 = 54. The heading row spans both columns.
        String line = dashes(54);
        assertEquals(line
                + "| versions                                           |\n" + line
                + "| sar     | 2.1                                      |\n" + line
                + "| plugins | [a, b]                                   |\n" + line
                + "| none    | []                                       |\n" + line
                + "| home    | /home/admin/taobao-tomcat-production-7.0 |\n" + line,
                HelpFormatter.format(map, "versions"));
    }

    @Test
    public void tabularDataGoesThroughTheCallbackSortedAndCentered() {
        // The table uses the thread-CPU row type, so the composites built by row() fit it.
        TabularData table = new TabularDataSupport(ThreadMonitorMBeanHelper.getThreadCpuInfoListType());
        table.put(row(1L, "main", "10"));
        table.put(row(7L, "worker", "90"));
        // process adds "%" to CPU values only. column fixes the thread name at 8 and returns -1
        // for anything else, which the expected line shows falling back to the width 18 passed to
        // format. keys picks the two shown columns and their order.
        HelpFormatter.CompositeDataViewCallback callback = new HelpFormatter.CompositeDataViewCallback() {
            @Override
            public Object process(String field, Object value) {
                return ThreadMonitorMBean.CPU_PERCENTAGE.equals(field) ? value + "%" : value;
            }

            @Override
            public int column(String field) {
                return ThreadMonitorMBean.THREAD_NAME.equals(field) ? 8 : -1;
            }

            @Override
            public String[] keys() {
                return new String[] {ThreadMonitorMBean.THREAD_NAME, ThreadMonitorMBean.CPU_PERCENTAGE};
            }
        };
        // Sorts by thread id, highest first, so id 7 "worker" is expected above id 1 "main", the
        // reverse of insertion order.
        Comparator<Object> byIdDescending = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Long.compare((Long) ((CompositeData) b).get(ThreadMonitorMBean.THREAD_ID),
                        (Long) ((CompositeData) a).get(ThreadMonitorMBean.THREAD_ID));
            }
        };
        // a bar, 8 for the name, a bar, the default 18 for the percentage, a bar
        String line = dashes(29);
        // Cells are centered and an odd remainder goes right: "90%" in 18 gets 7 spaces before and
        // 8 after, and "main" in 8 gets 2 on each side. The 11-character heading overflows its
        // 8-wide column, so the heading row is 32 characters against a 29-dash line.
        assertEquals(line
                + "|thread_name|  cpu_percentage  |\n" + line
                + "| worker |       90%        |\n" + line
                + "|  main  |       10%        |\n" + line,
                HelpFormatter.format(table, 18, callback, byIdDescending));
    }

    @Test
    public void nullAndEmptyInputAreNamedNotDrawn() {
        // The casts pick the format overload. Depending on the method, null is named "NULL" and
        // empty is named "EMPTY" or "EMPTY LIST".
        List<Object> empty = Collections.emptyList();
        assertEquals("NULL", HelpFormatter.format((List<?>) null));
        assertEquals("EMPTY", HelpFormatter.format(empty));
        assertEquals("NULL", HelpFormatter.formatPojoObjectList(null, ConnectorThreadInfo.outputFields));
        assertEquals("EMPTY LIST", HelpFormatter.formatPojoObjectList(empty, ConnectorThreadInfo.outputFields));
        assertEquals("EMPTY LIST", HelpFormatter.formatObjectList(empty));
        assertEquals("NULL", HelpFormatter.format((Map<?, ?>) null));
        assertEquals("NULL", HelpFormatter.format((TabularData) null, 10, null));
        assertEquals("EMPTY", HelpFormatter.format(
                new TabularDataSupport(ThreadMonitorMBeanHelper.getThreadCpuInfoListType()), 10, null));
    }

    /**
     * Every expected separator ends in a newline, so the helper appends one after the dashes.
     */
    private static String dashes(int count) {
        char[] line = new char[count];
        Arrays.fill(line, '-');
        return new String(line) + "\n";
    }

    /**
     * All four items of the row type are supplied. The state is fixed at RUNNABLE because only the
     * id, name and percentage are checked.
     */
    private static CompositeData row(long id, String name, String cpu) {
        Map<String, Object> items = new HashMap<String, Object>();
        items.put(ThreadMonitorMBean.THREAD_ID, id);
        items.put(ThreadMonitorMBean.THREAD_NAME, name);
        items.put(ThreadMonitorMBean.THREAD_STATE, "RUNNABLE");
        items.put(ThreadMonitorMBean.CPU_PERCENTAGE, cpu);
        return ThreadMonitorMBeanHelper.getThreadCpuInfo(items);
    }
}
