/*
 * Stand-in for com.taobao.pandora.common.exception.PandoraException of the com.taobao.pandora
 * plug-in container, which cannot be had: what a pandolet call fails with.
 */
package com.taobao.pandora.common.exception;

public class PandoraException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PandoraException(String message) {
        super(message);
    }
}
