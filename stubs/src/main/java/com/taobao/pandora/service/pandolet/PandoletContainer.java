/*
 * Stand-in for the pandolet service of the com.taobao.pandora plug-in container, which cannot be
 * had: the pandolets each module registered, wrapped as the container wraps them, and the request
 * and response builders.
 */
package com.taobao.pandora.service.pandolet;

import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PandoletContainer implements PandoletService {

    private final Map<String, Map<String, Pandolet>> groups = new LinkedHashMap<String, Map<String, Pandolet>>();

    public synchronized void register(String moduleName, Pandolet pandolet) {
        Map<String, Pandolet> pandolets = groups.get(moduleName);
        if (pandolets == null) {
            pandolets = new LinkedHashMap<String, Pandolet>();
            groups.put(moduleName, pandolets);
        }
        pandolets.put(pandolet.getName(), new PandoletWrapper(pandolet));
    }

    @Override
    public synchronized String[] listPandoletGroups() {
        return groups.keySet().toArray(new String[groups.size()]);
    }

    @Override
    public synchronized Pandolet findPandolet(String moduleName, String pandoletName) {
        Map<String, Pandolet> pandolets = groups.get(moduleName);
        return pandolets == null ? null : pandolets.get(pandoletName);
    }

    @Override
    public synchronized List<Pandolet> findPandolets(String moduleName) {
        Map<String, Pandolet> pandolets = groups.get(moduleName);
        return pandolets == null ? new ArrayList<Pandolet>() : new ArrayList<Pandolet>(pandolets.values());
    }

    @Override
    public RequestBuilder createRequestBuilder() {
        return new Request();
    }

    @Override
    public ResponseBuilder createResponseBuilder() {
        return new Response();
    }
}
