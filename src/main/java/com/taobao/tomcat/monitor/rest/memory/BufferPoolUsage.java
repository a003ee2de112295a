package com.taobao.tomcat.monitor.rest.memory;

/**
 * the data model presented for buffer pool
 * 
 */
public class BufferPoolUsage {

    /**
     * Pool name as reported by BufferPoolMXBean.
     */
    private String name;

    /** An estimate of the number of buffers in the pool */
    private long count;

    /**
     * Already scaled to the requested Unit and fixed to two decimals, for example "1.50" for
     * 1572864 bytes in MB.
     */
    private String memoryUsed;

    private String totalCapacity;

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public String getMemoryUsed() {
        return memoryUsed;
    }

    public String getTotalCapacity() {
        return totalCapacity;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setMemoryUsed(String memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public void setTotalCapacity(String totalCapacity) {
        this.totalCapacity = totalCapacity;
    }

    
}
