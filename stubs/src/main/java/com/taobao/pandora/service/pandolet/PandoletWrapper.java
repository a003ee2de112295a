/*
 * Stand-in for the wrapper the com.taobao.pandora plug-in container, which cannot be had, keeps
 * each registered pandolet in, as the field named pandolet.
 */
package com.taobao.pandora.service.pandolet;

import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletRequest;
import com.taobao.pandora.pandolet.domain.PandoletResponse;

public class PandoletWrapper implements Pandolet {

    private final Pandolet pandolet;

    public PandoletWrapper(Pandolet pandolet) {
        this.pandolet = pandolet;
    }

    @Override
    public PandoletResponse execute(PandoletRequest request) {
        return pandolet.execute(request);
    }

    @Override
    public String getName() {
        return pandolet.getName();
    }

    @Override
    public String[] getServiceMethods() {
        return pandolet.getServiceMethods();
    }

    @Override
    public String getHealthMethod() {
        return pandolet.getHealthMethod();
    }
}
