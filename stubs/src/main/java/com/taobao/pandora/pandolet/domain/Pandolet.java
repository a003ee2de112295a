/*
 * Stand-in for com.taobao.pandora.pandolet.domain.Pandolet of the com.taobao.pandora plug-in
 * container, which cannot be had: a pandolet as a module offers it, with its name and methods.
 */
package com.taobao.pandora.pandolet.domain;

public interface Pandolet extends com.taobao.pandora.api.service.pandolet.Pandolet {

    PandoletResponse execute(PandoletRequest request);

    String getName();

    String[] getServiceMethods();

    /** the service method a health check calls, null for none */
    String getHealthMethod();

    /** Every request the container builds is a domain request. */
    @Override
    default com.taobao.pandora.api.service.pandolet.PandoletResponse execute(
            com.taobao.pandora.api.service.pandolet.PandoletRequest request) {
        return execute((PandoletRequest) request);
    }
}
