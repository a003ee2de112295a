package com.taobao.tomcat.monitor.framework;

/**
 * Thrown when a manager fails to start or stop.
 */
public class ManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure as the cause.
     */
    public ManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
