package com.taobao.tomcat.monitor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The monitor's log. A call names its context and then its message, or gives only a message. Each
 * "{}" in the message is filled from the arguments that follow, and a Throwable at the end is
 * printed after the line.
 */
public class LoggerProvider {

    public static final LoggerProvider LOGGER = new LoggerProvider();

    /** 0 -> DEBUG, 1 -> INFO, 2 -> WARN, 3 -> ERROR, 4 -> OFF */
    private static final Level[] LEVELS = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.OFF};

    private final Logger logger = Logger.getLogger("com.taobao.tomcat.monitor");

    private LoggerProvider() {
        Handler handler = new ConsoleHandler();
        // ALL here leaves the filtering to the logger's own level, which changeLogLevel moves.
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                // A new SimpleDateFormat per record, since that class is not safe to share between
                // threads.
                String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))
                        + " " + record.getLevel() + " " + record.getMessage() + "\n";
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += trace;
                }
                return line;
            }
        });
        // Without this, the root logger's console handler would print each line a second time.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        logger.setLevel(Level.INFO);
    }

    /**
     * Sets the level of the monitor's log: 0 -> DEBUG, 1 -> INFO, 2 -> WARN, 3 -> ERROR, 4 -> OFF.
     * Any other value leaves the level as it was.
     */
    public static void changeLogLevel(int level) {
        // E.g. 2 keeps WARN and ERROR; 5 or -1 change nothing.
        if (level >= 0 && level < LEVELS.length) {
            LOGGER.logger.setLevel(LEVELS[level]);
        }
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void debug(String contextOrMessage, Object... args) {
        log(Level.FINE, contextOrMessage, args);
    }

    public void info(String contextOrMessage, Object... args) {
        log(Level.INFO, contextOrMessage, args);
    }

    public void warn(String contextOrMessage, Object... args) {
        log(Level.WARNING, contextOrMessage, args);
    }

    public void error(String contextOrMessage, Object... args) {
        log(Level.SEVERE, contextOrMessage, args);
    }

    private void log(Level level, String first, Object[] args) {
        // Checked first, so a level that is off builds no string.
        if (!logger.isLoggable(level)) {
            return;
        }
        List<Object> values = new ArrayList<Object>(Arrays.asList(args));
        Throwable thrown = null;
        // Only a Throwable in last place is taken as the exception; one anywhere else is printed
        // as a value.
        if (!values.isEmpty() && values.get(values.size() - 1) instanceof Throwable) {
            thrown = (Throwable) values.remove(values.size() - 1);
        }
        String context = null;
        String message = first;
        // the first text is a context when it has no placeholder and a message follows it
        if ((first == null || !first.contains("{}")) && !values.isEmpty()) {
            context = first;
            message = String.valueOf(values.remove(0));
        }
        StringBuilder line = new StringBuilder();
        if (context != null && !context.isEmpty()) {
            line.append('[').append(context).append("] ");
        }
        int from = 0;
        // Values beyond the placeholders are dropped, and placeholders beyond the values stay as
        // "{}".
        for (Object value : values) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(message, from, at).append(value);
            from = at + 2;
        }
        line.append(message.substring(from));
        logger.log(level, line.toString(), thrown);
    }
}
