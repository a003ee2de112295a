/*
 * Serves JSON endpoints under /eagleeye that forward calls to the StatLog pandolet of the
 * eagleeye-core module, found through the injected PandoraContext. listLogger asks the pandolet
 * for the logger names and, when details are requested, calls stat once per name to gather each
 * logger's in-memory statistics. Both endpoints look the pandolet up again on every request and
 * answer 404 when it is absent, while failures during a pandolet call become 500 responses.
 */
package com.taobao.tomcat.monitor.rest.eagleeye;

import com.taobao.pandora.api.service.pandolet.Pandolet;
import com.taobao.pandora.api.service.pandolet.PandoletRequest;
import com.taobao.pandora.api.service.pandolet.PandoletResponse;
import com.taobao.pandora.api.service.pandolet.RequestBuilder;
import com.taobao.pandora.common.exception.PandoraException;
import com.taobao.tomcat.monitor.framework.PandoraContext;
import com.taobao.tomcat.monitor.util.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Response;

@Path("/eagleeye")
public class EagleEyeResource {

	private static final String MODULE_NAME = "eagleeye-core";
	private static final String PANDOLET_NAME = "StatLog";
	private static final String GET_ALL_LOGGER = "getAvailableLoggers";
	private static final String QUERY_STAT = "queryInMemoryStat";
	private static final String QUERY_STAT_PARAM = "loggerName";

	@Inject
	private PandoraContext context;

	@GET
	@Path("/loggers")
	@Produces("application/json")
	public Response listLogger(@QueryParam("details") boolean showDetails) {
		Pandolet pandolet = findPandolet();

		// Each request gets a fresh builder from the context; this call carries no parameters.
		RequestBuilder requestBuilder = context.createRequestBuilder();
		PandoletRequest request = requestBuilder.call(GET_ALL_LOGGER).build();

		try {
			PandoletResponse response = pandolet.execute(request);
			Object o = response.getResponseEntity("response");
			String[] loggerNames;
			// The entity may be a single String or an array; for example, a lone "a" becomes the
			// one-element array ["a"].
			if (o.getClass().isArray()) {
				loggerNames = (String[]) o;
			} else {
				loggerNames = new String[] { (String) o };
			}

			if (!showDetails) {
				return Response.ok(loggerNames).build();
			}

			List<PandoletResponse> responses = new ArrayList<PandoletResponse>(loggerNames.length);
			// Each stat call repeats the pandolet lookup, and a ServerErrorException for any one
			// logger ends the whole request, so no partial list is returned.
			for (String loggerName : loggerNames) {
				responses.add(this.stat(loggerName));
			}

			return Response.ok(responses).build();
		} catch (PandoraException e) {
			throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	@GET
	@Path("/loggers/{logger}")
	@Produces("application/json")
	public PandoletResponse stat(@PathParam("logger") String logger) {
		Pandolet pandolet = findPandolet();

		RequestBuilder requestBuilder = context.createRequestBuilder();
		// The logger name is sent as a one-element string array under the loggerName parameter.
		PandoletRequest request = requestBuilder.call(QUERY_STAT)
				.name(QUERY_STAT_PARAM)
				.stringValue(new String[] { logger }).build();

		try {
			PandoletResponse response = pandolet.execute(request);
			return new EagleEyeResponseWrapper(response);
		}
		catch (Throwable t) {
		    LoggerProvider.LOGGER.error("[EagleEyeResource]", "parse error from eagleeye rolling data", t);
		    throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, t);
		}
	}

	/**
	 * Shared lookup for both endpoints; a null result is logged as a warning and turned into
	 * NotFoundException, which JAX-RS reports as 404.
	 */
	private Pandolet findPandolet() {
		Pandolet pandolet = context.findPandolet(MODULE_NAME, PANDOLET_NAME);
		if (pandolet == null) {
			String message = "cannot find pandolet " + PANDOLET_NAME
					+ " from module " + MODULE_NAME;
			LoggerProvider.LOGGER.warn("[EagleEyeResource]", message);
			throw new NotFoundException(message);
		}
		return pandolet;
	}
}
