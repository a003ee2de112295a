/*
 * Stand-in for com.taobao.pandora.api.service.pandolet.Pandolet of the com.taobao.pandora plug-in
 * container, which cannot be had: a module's management endpoint, called by method name.
 */
package com.taobao.pandora.api.service.pandolet;

public interface Pandolet {

    PandoletResponse execute(PandoletRequest request);
}
