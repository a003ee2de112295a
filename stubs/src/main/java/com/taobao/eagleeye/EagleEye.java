/*
 * Stand-in for com.taobao.eagleeye.EagleEye, whose tracing backend cannot be had: stat loggers that
 * write lines to <dir>/<logger>-stat.log and keep the latest values in memory, and a self log,
 * dir being -Deagleeye.log.dir (default ~/logs/eagleeye).
 */
package com.taobao.eagleeye;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class EagleEye {

    private static final Map<String, StatLogger> STAT_LOGGERS = new TreeMap<String, StatLogger>();

    public static synchronized StatLogger statLogger(String loggerName) {
        StatLogger logger = STAT_LOGGERS.get(loggerName);
        if (logger == null) {
            logger = new StatLogger(loggerName);
            STAT_LOGGERS.put(loggerName, logger);
        }
        return logger;
    }

    public static synchronized Map<String, StatLogger> getStatLoggers() {
        return new TreeMap<String, StatLogger>(STAT_LOGGERS);
    }

    public static void selfLog(String log) {
        append("eagleeye-self.log", log);
    }

    static synchronized void append(String fileName, String line) {
        File dir = new File(System.getProperty("eagleeye.log.dir",
                System.getProperty("user.home") + File.separator + "logs" + File.separator + "eagleeye"));
        dir.mkdirs();
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "|" + line + "\n";
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName), true);
            out.write(stamped.getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            System.err.println("[eagleeye] cannot write " + fileName + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
