/*
 * Stand-in for the com.taobao.diamond config client, whose server cannot be had: each config is
 * the file <dir>/<group>/<dataId>, dir being -Ddiamond.config.dir (default ~/diamond). A listener
 * is told the new content when its file changes, checked once a second.
 */
package com.taobao.diamond.client;

import com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Diamond {

    private static final List<Watch> WATCHES = new CopyOnWriteArrayList<Watch>();

    private static ScheduledExecutorService watcher;

    public static String getConfigFromSnapShot(String dataId, String group) {
        return read(file(dataId, group));
    }

    public static synchronized void addListener(String dataId, String group, ManagerListenerAdapter listener) {
        File file = file(dataId, group);
        WATCHES.add(new Watch(file, listener, read(file)));
        if (watcher == null) {
            watcher = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "diamond-watcher");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            watcher.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    for (Watch watch : WATCHES) {
                        watch.check();
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    private static File file(String dataId, String group) {
        String dir = System.getProperty("diamond.config.dir", System.getProperty("user.home") + File.separator + "diamond");
        return new File(new File(dir, group), dataId);
    }

    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static class Watch {

        private final File file;

        private final ManagerListenerAdapter listener;

        private String content;

        Watch(File file, ManagerListenerAdapter listener, String content) {
            this.file = file;
            this.listener = listener;
            this.content = content;
        }

        void check() {
            String current = read(file);
            if (current != null && !current.equals(content)) {
                content = current;
                try {
                    listener.receiveConfigInfo(current);
                } catch (RuntimeException e) {
                    // a listener that throws is reported and keeps listening
                    System.err.println("[diamond] listener of " + file + " failed: " + e);
                }
            }
        }
    }
}
