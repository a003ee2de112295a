/*
 * Stand-in for com.taobao.pandora.pandolet.domain.PandoletResponse of the com.taobao.pandora
 * plug-in container, which cannot be had: a response with all its entities.
 */
package com.taobao.pandora.pandolet.domain;

import java.util.Map;

public interface PandoletResponse extends com.taobao.pandora.api.service.pandolet.PandoletResponse {

    Map<String, Object> getResponseEntities();
}
