/*
 * Adapts Jolokia's LogHandler to the monitor's shared logger, passing debug, info and error
 * messages straight through.
 */
package com.taobao.tomcat.monitor.rest.jmx;

import com.taobao.tomcat.monitor.util.LoggerProvider;

import org.jolokia.util.LogHandler;

/**
 * 输出控制器
 * 
 */
public class MiddlewareLoggerHandler implements LogHandler {

    @Override
    public void debug(final String s) {
        LoggerProvider.LOGGER.debug(s);
    }

    @Override
    public void info(final String s) {
        LoggerProvider.LOGGER.info(s);
    }

    @Override
    public void error(final String s, final Throwable throwable) {
        // Error entries are logged with a null context, and the throwable is kept.
        LoggerProvider.LOGGER.error(null, s, throwable);
    }
}
