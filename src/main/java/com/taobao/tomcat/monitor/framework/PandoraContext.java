/*
 * Gives the monitor its view of the plug-in container: MonitorBootstrap.start hands the
 * container's Context in through setContext, and the other methods expose the container's shared
 * classes, module names and pandolets, along with builders for pandolet requests and responses.
 */
package com.taobao.tomcat.monitor.framework;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.sharedclass.SharedClassService;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.util.List;

import org.jvnet.hk2.annotations.Contract;

/**
 * The plug-in container the monitor runs in, as the monitor uses it.
 */
@Contract
public interface PandoraContext {

    /**
     * MonitorBootstrap.start calls this right after building the locator, before any manager
     * starts.
     */
    void setContext(Context context);

    Context getContext();

    SharedClassService getSharedClassService();

    List<String> getModuleNames();

    PandoletService getPandoletService();

    Pandolet findPandolet(String moduleName, String pandoletName);

    List<Pandolet> listPandolets(String moduleName);

    RequestBuilder createRequestBuilder();

    ResponseBuilder createResponseBuilder();
}
