/*
 * REST endpoints under /pandolet let clients browse and call pandolets at three levels: module
 * groups, the pandolets in a module, and a pandolet's methods, with the deepest path invoking a
 * method. Each path has two handlers. One produces JSON or HTML with a wrapped PandoletResponse;
 * the other produces plain text through HelpFormatter, and JAX-RS chooses between them by the
 * Accept header. All lookups and builders come from the injected context. A blank module name
 * gives 403, an unknown pandolet gives 404, and other failures are logged and rethrown as 500.
 */
package com.taobao.tomcat.monitor.rest.pandolet;

import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletRequest;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.domain.PandoletSupport;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.framework.util.HelpFormatter;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.StringUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/pandolet")
@Api(tags = {"pandolet", "dynamic"})
public class PandoletResource {

    // Supplies the pandolet service, the pandolet lookups and the request and response builders
    // used by every handler.
    @Inject
    private PandoraContext context;

    @GET
    @Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML})
    @ApiOperation(value = "List all the pandolet modules",
            response = String.class,
            responseContainer = "List",
            extensions = {
                    @Extension(name = "arthas", properties = {
                            @ExtensionProperty(name = "resourceClass", value = "com.taobao.arthas.core.server.resource.PandoletResource")
                    })
            })
    public Response listModulesAsJson() {
        try {
            String[] moduleNames = context.getPandoletService().listPandoletGroups();

            // Names the entity "response", sets the module names as its string value, then sets
            // status 200 and the message "success".
            ResponseBuilder responseBuilder = (ResponseBuilder) context.createResponseBuilder().name("response");
            responseBuilder.stringValue(moduleNames);
            PandoletResponse response = (PandoletResponse) responseBuilder.status(200).status("success").build();
            return Response.ok(response)
                    .build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "find all modules error", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    @GET
    @Produces({MediaType.TEXT_PLAIN})
    public javax.ws.rs.core.Response listModulesAsPlainText() {
        try {
            //find all pandolet modules
            String[] moduleNames = context.getPandoletService().listPandoletGroups();

            return Response.ok(HelpFormatter.format(moduleNames))
                    .build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "find all modules error", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    @GET
    @Path("/{moduleName}")
    @Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML })
    public Response listPandoletsAsJson(@PathParam("moduleName") String moduleName) {
        // Checked before the try block, so the 403 reaches the client instead of being caught and
        // turned into a 500.
        if (StringUtils.isBlank(moduleName)) {
            throw new ClientErrorException(Response.Status.FORBIDDEN, new IllegalArgumentException("moduleName cannot be NULL"));
        }

        try {
            // Names are reported in the order the context returns the pandolets.
            List<Pandolet> pandolets = context.listPandolets(moduleName);
            String[] pandoletNames = new String[pandolets.size()];
            for (int i = 0; i < pandolets.size(); i++) {
                pandoletNames[i]= pandolets.get(i).getName();
            }

            ResponseBuilder responseBuilder = (ResponseBuilder) context.createResponseBuilder().name("response");
            responseBuilder.stringValue(pandoletNames);
            PandoletResponse response = (PandoletResponse) responseBuilder.status(200).status("success").build();
            return Response.ok(response).build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "find all pandolets in module:" + moduleName + " error", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    @GET
    @Path("/{moduleName}")
    @Produces({MediaType.TEXT_PLAIN})
    public javax.ws.rs.core.Response listPandoletsAsPlainText(
            @PathParam("moduleName") final String moduleName) {
        if (StringUtils.isBlank(moduleName)) {
            throw new ClientErrorException(Response.Status.FORBIDDEN, new IllegalArgumentException("moduleName cannot be NULL"));
        }

        try {
            List<Pandolet> pandolets = context.listPandolets(moduleName);
            List<String> pandoletNames = new ArrayList<String>();
            for (Pandolet pandolet : pandolets) {
                pandoletNames.add(pandolet.getName());
            }

            return Response.ok(HelpFormatter.format(pandoletNames)).build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "find all pandolets in module:" + moduleName + " error", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }


    @GET
    @Path("/{moduleName}/{pandoletName}")
    @Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML})
    public javax.ws.rs.core.Response listMethodsAsJson(@PathParam("moduleName") String moduleName,
                                              @PathParam("pandoletName") String pandoletName) {
        // Called outside the try block, so its NotFoundException reaches the client as 404 rather
        // than a 500.
        Pandolet pandolet = findPandolet(moduleName, pandoletName);

        try {
            // Uses the reflective getPandoletMethods, while the plain-text handler calls
            // getServiceMethods directly. The two formats can therefore list different strings for
            // the same pandolet.
            String[] methods = getPandoletMethods(pandolet);
            ResponseBuilder responseBuilder = (ResponseBuilder) context.createResponseBuilder().name("response");
            responseBuilder.stringValue(methods);
            PandoletResponse response = (PandoletResponse) responseBuilder.status(200).status("success").build();
            return javax.ws.rs.core.Response.ok(response).build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "find all method names in pandolet:" + pandoletName + " error", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    @GET
    @Path("/{moduleName}/{pandoletName}")
    @Produces({MediaType.TEXT_PLAIN})
    public javax.ws.rs.core.Response listMethodsAsPlainText(@PathParam("moduleName") String moduleName,
                                              @PathParam("pandoletName") String pandoletName) {
        Pandolet pandolet = findPandolet(moduleName, pandoletName);

        try {
            String[] methodNames = pandolet.getServiceMethods();
            return javax.ws.rs.core.Response.ok(HelpFormatter.format(methodNames)).build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "find all method names in pandolet:" + pandoletName + " error", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    @GET
    @Path("/{moduleName}/{pandoletName}/{methodName}")
    @Produces({MediaType.APPLICATION_JSON + ";qs=0.1", MediaType.TEXT_HTML})
    public javax.ws.rs.core.Response invokePandoletMethodAsJson(@PathParam("moduleName") String moduleName,
                                                   @PathParam("pandoletName") String pandoletName,
                                                   @PathParam("methodName") String methodName,
                                                   @Context UriInfo uri) {
        Pandolet pandolet = findPandolet(moduleName, pandoletName);

        // get all the query parameters
        Map<String, List<String>> queryParameters = uri.getQueryParameters();
        // The method path segment becomes the request's callee; CommandProviderAdapter, for
        // example, uses it as the command name.
        RequestBuilder requestBuilder = context.createRequestBuilder().call(methodName);
        try {
            for (Map.Entry<String, List<String>> queryParameter : queryParameters.entrySet()) {
                String paramName = queryParameter.getKey();
                String paramValue = queryParameter.getValue().get(0);
                requestBuilder.name(paramName).stringValue(paramValue);
            }

            PandoletRequest request = requestBuilder.build();
            // The pandolet's response object is returned whole as the entity, status fields
            // included.
            PandoletResponse response = pandolet.execute(request);

            return javax.ws.rs.core.Response.ok(response).build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "parse error from eagleeye rolling data", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    @GET
    @Path("/{moduleName}/{pandoletName}/{methodName}")
    @Produces({MediaType.TEXT_PLAIN})
    public javax.ws.rs.core.Response invokePandoletMethodAsPlainText(@PathParam("moduleName") String moduleName,
                                                   @PathParam("pandoletName") String pandoletName,
                                                   @PathParam("methodName") String methodName,
                                                   @Context UriInfo uri) {
        Pandolet pandolet = findPandolet(moduleName, pandoletName);

        // get all the query parameters
        Map<String, List<String>> queryParameters = uri.getQueryParameters();
        RequestBuilder requestBuilder = context.createRequestBuilder().call(methodName);
        try {
            for (Map.Entry<String, List<String>> queryParameter : queryParameters.entrySet()) {
                String paramName = queryParameter.getKey();
                String paramValue = queryParameter.getValue().get(0);
                requestBuilder.name(paramName).stringValue(paramValue);
            }

            PandoletRequest request = requestBuilder.build();
            PandoletResponse response = pandolet.execute(request);

            // Only the entity map is formatted, so the status code and message do not appear in
            // the plain-text body.
            return javax.ws.rs.core.Response.ok(HelpFormatter.format(response.getResponseEntities())).build();
        } catch (Throwable t) {
            LoggerProvider.LOGGER.error("[PandoletResource]", "parse error from eagleeye rolling data", t);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
        }
    }

    // Shared by the method-level handlers; a null lookup is logged as a warning and becomes 404.
    private Pandolet findPandolet(String moduleName, String pandoletName) {
        Pandolet pandolet = context.findPandolet(moduleName, pandoletName);
        if (pandolet == null) {
            String message = "cannot find pandolet " + pandoletName + " from module " + moduleName;
            LoggerProvider.LOGGER.warn("[PandoletResource]", message);
            throw new NotFoundException(message);
        }
        return pandolet;
    }

    // When the pandolet's class has exactly the wrapper's fully qualified name, reads its private
    // "pandolet" field. If that inner object is a PandoletSupport, calls getServiceMethodInfos and
    // formats each Method with its argument names. A method "dump" with names {"path", "depth"}
    // becomes "dump(path, depth)", and one with none becomes "dump". Any other class, an inner
    // object that is not a PandoletSupport, or any reflection exception falls back to
    // getServiceMethods.
    private String[] getPandoletMethods(Pandolet pandolet) {
        Class pandoletClass = pandolet.getClass();
        List<String> pandoletMethods = new ArrayList<String>();
        if (pandoletClass.getName().equals("com.taobao.pandora.service.pandolet.PandoletWrapper")) {
            try {
                Field pandoletField = pandoletClass.getDeclaredField("pandolet");
                pandoletField.setAccessible(true);

                Object actualPandolet = pandoletField.get(pandolet);
                if (actualPandolet instanceof PandoletSupport) {
                    // Looks only on the inner object's direct superclass. A class further down the
                    // hierarchy throws NoSuchMethodException here and takes the fallback.
                    Method getMethodInfos = actualPandolet.getClass().getSuperclass().getDeclaredMethod("getServiceMethodInfos");
                    getMethodInfos.setAccessible(true);
                    Map<Method, String[]> methodInfos = (Map<Method, String[]>) getMethodInfos.invoke(actualPandolet);

                    StringBuilder sb = new StringBuilder();
                    // Listed in the iteration order of the map returned by the inner object.
                    for (Map.Entry<Method, String[]> entry : methodInfos.entrySet()) {
                        sb.setLength(0);
                        sb.append(entry.getKey().getName());
                        if (entry.getValue().length > 0) {
                            sb.append("(");
                            sb.append(StringUtils.join(entry.getValue(), ", "));
                            sb.append(")");
                        }

                        pandoletMethods.add(sb.toString());
                    }

                    return pandoletMethods.toArray(new String[pandoletMethods.size()]);
                }
            } catch (Exception e) {
                // ignored
                return pandolet.getServiceMethods();
            }
        }

        // fall back to normal pandolet
        return pandolet.getServiceMethods();
    }

}
