/*
 * Base for periodic jobs: subclasses supply run(), while the period comes from interval and
 * timeUnit, which are filled in by setters, with setInterval marked for injection from a
 * properties resource.
 */
package com.taobao.tomcat.monitor.framework.domain;

import com.taobao.tomcat.monitor.framework.ScheduleJob;
import com.taobao.tomcat.monitor.framework.annotation.PropertyInject;

import java.util.concurrent.TimeUnit;

public abstract class ScheduleJobSupport implements ScheduleJob {

    protected TimeUnit timeUnit;
    protected long     interval;

    public abstract void run() throws Exception;

    public TimeUnit getTimeUnit() {
        // An unset unit falls back to seconds, so an interval of 30 with no unit means every 30
        // seconds.
        return this.timeUnit != null ? this.timeUnit : TimeUnit.SECONDS;
    }

    public long getInterval() {
        return this.interval;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @PropertyInject(properties="META-INF/schedulejob.properties")
    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
