/*
 * Stand-in for com.taobao.pandora.pandolet.domain.PandoletConfig of the com.taobao.pandora plug-in
 * container, which cannot be had: what a pandolet is initialised with.
 */
package com.taobao.pandora.pandolet.domain;

import com.taobao.pandora.pandolet.service.PandoletService;

public class PandoletConfig {

    private final PandoletService pandoletService;

    public PandoletConfig(PandoletService pandoletService) {
        this.pandoletService = pandoletService;
    }

    public PandoletService getPandoletService() {
        return pandoletService;
    }
}
