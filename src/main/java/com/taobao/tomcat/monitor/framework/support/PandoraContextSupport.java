/*
 * Bridges to a Pandora runtime Context. After setContext supplies it, every lookup goes through
 * getContext, which throws IllegalStateException until then. Pandolet calls are delegated to the
 * PandoletService found in the registry. Each module's command provider is wrapped in a
 * CommandProviderAdapter, cached by module name, and offered as an extra pandolet named
 * "commandProvider".
 */
package com.taobao.tomcat.monitor.framework.support;

import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.api.service.registry.ServiceReference;
import com.taobao.pandora.api.service.sharedclass.SharedClassService;
import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;
import com.taobao.pandora.qos.service.CommandManager;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.rest.pandolet.CommandProviderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jvnet.hk2.annotations.Service;

/**
 * Pandora Context Support
 * 
 */
@Service
public class PandoraContextSupport implements PandoraContext {

    private Context context;

    /**
     * Adapters cached by module name, filled lazily by findWrappedCommandProvider; only modules
     * that have a command provider get an entry.
     */
    private Map<String, CommandProviderAdapter> commandProviderMap = new HashMap<String, CommandProviderAdapter>();

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public SharedClassService getSharedClassService() {
        // A missing service becomes an IllegalStateException rather than a null result.
        SharedClassService service = getContext().getService(SharedClassService.class);
        if (service == null) {
            throw new IllegalStateException("SharedClassService is not present");
        }
        return service;
    }

    @Override
    public List<String> getModuleNames() {
        List<Module> modules = getContext().getModules();
        // Names come back in the order of the context's module list.
        List<String> moduleNames = new ArrayList<String>(modules.size());
        for (Module module : modules) {
            moduleNames.add(module.getName());
        }
        return moduleNames;
    }

    @Override
    public PandoletService getPandoletService() {
        ServiceReference<PandoletService> reference = getRegistryService().findServiceReference(PandoletService.class);
        return reference.getService();
    }

    @Override
    public Pandolet findPandolet(String moduleName, String pandoletName) {
        // The reserved name "commandProvider" is served from the adapter cache instead of the
        // PandoletService and yields null when the module has no command provider; pandoletName
        // must not be null, because equals is called on it.
        if (pandoletName.equals("commandProvider")) {
            return findWrappedCommandProvider(moduleName);
        } else {
            return getPandoletService().findPandolet(moduleName, pandoletName);
        }
    }

    @Override
    public RequestBuilder createRequestBuilder() {
        return getPandoletService().createRequestBuilder();
    }

    @Override
    public ResponseBuilder createResponseBuilder() {
        return getPandoletService().createResponseBuilder();
    }

    @Override
    public List<Pandolet> listPandolets(String moduleName) {
        List<Pandolet> pandolets = new ArrayList<Pandolet>();
        // The service's pandolets are copied into a new list so the adapter can be appended; when
        // an adapter exists, it always comes last.
        Iterator<Pandolet> iterator = getPandoletService().findPandolets(moduleName).iterator();
        while(iterator.hasNext()) {
           pandolets.add(iterator.next());
        }
        Pandolet wrapped = findWrappedCommandProvider(moduleName);
        if(wrapped != null) {
            pandolets.add(wrapped);
        }
        return pandolets;
    }

    @Override
    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("Pandora context is not present");
        }
        return context;
    }

    public RegistryService getRegistryService() {
        return getContext().getService(RegistryService.class);
    }

    private CommandProviderAdapter findWrappedCommandProvider(String moduleName) {
        // Misses are not cached, so for a module without a command provider the registry lookup
        // runs again on every call.
        if (commandProviderMap.get(moduleName) == null) {
            ServiceReference<CommandManager> reference = getRegistryService().findServiceReference(CommandManager.class);
            // With no CommandManager registered, nothing is cached and the method returns null.
            if (reference != null) {
                CommandManager commandManager = reference.getService();
                CommandProvider commandProvider = commandManager.findCommandProvider(moduleName);
                if (commandProvider != null) {
                    // The adapter receives the module name and this instance's context, not the
                    // CommandProvider found above; that provider is only checked for presence.
                    commandProviderMap.put(moduleName, new CommandProviderAdapter(moduleName, this.context));
                }
            }
        }
        return commandProviderMap.get(moduleName);
    }

    private PandoletService getPandoletContext() {
        Context context = getContext();
        PandoletService pandoletService = context.getService(PandoletService.class);
        if (pandoletService == null) {
            throw new IllegalStateException("PandoletService is not present");
        }
        return pandoletService;
    }

}
