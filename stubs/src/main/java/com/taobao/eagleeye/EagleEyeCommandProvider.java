/*
 * Stand-in for the qos commands of the eagleeye-core module, which cannot be had: the stat
 * loggers, and one logger's latest stats.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.api.CommandProvider;

import java.util.Arrays;
import java.util.Map;

public class EagleEyeCommandProvider implements CommandProvider {

    public String loggers() {
        return EagleEye.getStatLoggers().keySet().toString();
    }

    public String stat(String loggerName) {
        StatLogger logger = EagleEye.getStatLoggers().get(loggerName);
        if (logger == null) {
            return "no stat logger " + loggerName;
        }
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, long[]> stat : logger.getStats().entrySet()) {
            lines.append(stat.getKey()).append('=').append(Arrays.toString(stat.getValue())).append('\n');
        }
        return lines.toString();
    }
}
