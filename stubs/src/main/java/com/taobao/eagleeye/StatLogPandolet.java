/*
 * Stand-in for the StatLog pandolet of the eagleeye-core module, which cannot be had: the stat
 * loggers of the EagleEye stand-in and the latest stats each keeps in memory.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.PandoletResponse;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.Set;

public class StatLogPandolet extends PandoletSupport {

    @Service(description = "names of the stat loggers")
    public String[] getAvailableLoggers() {
        Set<String> names = EagleEye.getStatLoggers().keySet();
        return names.toArray(new String[names.size()]);
    }

    @Service(description = "the latest stats of a stat logger, with the time of the latest")
    public PandoletResponse queryInMemoryStat(@Parameter(name = "loggerName") String loggerName) {
        StatLogger logger = EagleEye.getStatLoggers().get(loggerName);
        ResponseBuilder builder = pandoletService.createResponseBuilder();
        if (logger == null) {
            return builder.status(404).status("no stat logger " + loggerName).build();
        }
        return builder.status(200).status("success").name("loggerName").stringValue(loggerName)
                .name("time").objectValue(logger.getTime()).name("stats").objectValue(logger.getStats()).build();
    }

    @Override
    public String getName() {
        return "StatLog";
    }
}
