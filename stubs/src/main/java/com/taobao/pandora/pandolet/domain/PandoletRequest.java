/*
 * Stand-in for com.taobao.pandora.pandolet.domain.PandoletRequest of the com.taobao.pandora plug-in
 * container, which cannot be had.
 */
package com.taobao.pandora.pandolet.domain;

public interface PandoletRequest extends com.taobao.pandora.api.service.pandolet.PandoletRequest {
}
