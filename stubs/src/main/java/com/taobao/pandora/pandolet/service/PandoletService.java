/*
 * Stand-in for com.taobao.pandora.pandolet.service.PandoletService of the com.taobao.pandora
 * plug-in container, which cannot be had: the pandolets by module, and the request and response
 * builders.
 */
package com.taobao.pandora.pandolet.service;

import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;

import java.util.List;

public interface PandoletService {

    /** the modules that offer pandolets */
    String[] listPandoletGroups();

    /** null when the module offers no pandolet of that name */
    Pandolet findPandolet(String moduleName, String pandoletName);

    List<Pandolet> findPandolets(String moduleName);

    RequestBuilder createRequestBuilder();

    ResponseBuilder createResponseBuilder();
}
