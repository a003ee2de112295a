/*
 * Wraps the PandoletResponse of a queryInMemoryStat call. It passes entity lookups, status code
 * and status message through unchanged, and adds a map view of the stats, time and loggerName
 * entries.
 */
package com.taobao.tomcat.monitor.rest.eagleeye;

import com.taobao.pandora.api.service.pandolet.PandoletResponse;

import java.util.HashMap;
import java.util.Map;

public class EagleEyeResponseWrapper implements PandoletResponse {

	private static final String STATS_RETURN = "stats";

	private static final String TIME_RETURN = "time";

	private static final String LOGGER_RETURN = "loggerName";

	private PandoletResponse response;

	public EagleEyeResponseWrapper(PandoletResponse response) {
		this.response = response;
	}

	@Override
	public Object getResponseEntity(String name) {
		return response.getResponseEntity(name);
	}

	/**
	 * Builds a new map on each call holding just these three entries; other entities are left out,
	 * and an absent one is stored as whatever the wrapped response returns for it.
	 */
	public Map<String, Object> getResponseEntities() {
		Map<String, Object> entities = new HashMap<String, Object>();
		entities.put(STATS_RETURN, response.getResponseEntity(STATS_RETURN));
		entities.put(TIME_RETURN, response.getResponseEntity(TIME_RETURN));
		entities.put(LOGGER_RETURN, response.getResponseEntity(LOGGER_RETURN));
		return entities;
	}

	@Override
	public int getStatusCode() {
		return response.getStatusCode();
	}

	@Override
	public String getStatusMessage() {
		return response.getStatusMessage();
	}
}
