/*
 * A PandoletResponse with a fixed status code and message plus named entities that callers add
 * after construction.
 */
package com.taobao.tomcat.monitor.rest.pandolet;

import com.taobao.pandora.pandolet.domain.PandoletResponse;

import java.util.HashMap;
import java.util.Map;

public class CommandProviderResponse implements PandoletResponse {
    private int statusCode;

    private String statusMessage;

    /**
     * Putting the same name twice replaces the earlier entity.
     */
    private Map<String, Object> responseEntities;

    public CommandProviderResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.responseEntities = new HashMap();
    }

    public void setResponseEntity(String name, Object obj) {
        this.responseEntities.put(name, obj);
    }

    public Object getResponseEntity(String name) {
        return this.responseEntities.get(name);
    }

    /**
     * Returns the live map, so changes made through it alter this response.
     */
    public Map<String, Object> getResponseEntities() {
        return this.responseEntities;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }
}
