/*
 * Stand-in for com.taobao.pandora.api.service.pandolet.PandoletResponse of the com.taobao.pandora
 * plug-in container, which cannot be had: a status and named entities.
 */
package com.taobao.pandora.api.service.pandolet;

public interface PandoletResponse {

    Object getResponseEntity(String name);

    int getStatusCode();

    String getStatusMessage();
}
