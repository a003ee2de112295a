package com.taobao.tomcat.monitor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads files and jar entries.
 */
public class XUtils {

    /** The bytes of one entry of a jar; null when the jar cannot be read or has no such entry. */
    public static byte[] readFromJarFile(String jarFile, String entryName) {
        try {
            JarFile jar = new JarFile(jarFile);
            try {
                JarEntry entry = jar.getJarEntry(entryName);
                if (entry == null) {
                    return null;
                }
                InputStream in = jar.getInputStream(entry);
                try {
                    // getSize is -1 when unknown, which read takes as no hint.
                    return read(in, (int) entry.getSize());
                } finally {
                    in.close();
                }
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            // The last argument is logged as the exception, and the two before it fill the
            // placeholders.
            LoggerProvider.LOGGER.error("XUtils", "cannot read {} from {}", entryName, jarFile, e);
            return null;
        }
    }

    /** Reads the stream to its end; length is only the first guess at its size. */
    public static byte[] read(InputStream in, int length) throws IOException {
        // A non-positive guess falls back to 4096, so -1 from an unknown size is harmless.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 4096);
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; with a non-empty buffer it does not return 0
        // before then.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The entries of a jar, each with its fileName (the path inside the jar), lastModified,
     * directory and parent (whether it has entries under it).
     */
    public static List<Map<String, Object>> listJarEntries(String jarFile) {
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        // Times are shown in the JVM's default time zone.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            JarFile jar = new JarFile(jarFile);
            try {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    Map<String, Object> attrs = new HashMap<String, Object>();
                    attrs.put("fileName", entry.getName());
                    attrs.put("lastModified", dateformat.format(new Date(entry.getTime())));
                    attrs.put("directory", entry.isDirectory());
                    attrs.put("parent", entry.isDirectory());
                    entries.add(attrs);
                }
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            // If reading fails partway, the entries read so far are still returned. A jar that
            // cannot be opened gives an empty list.
            LoggerProvider.LOGGER.error("XUtils", "cannot list jar {}", jarFile, e);
        }
        return entries;
    }

    /** The text of a file, or why it cannot be read. */
    public static String readRegularFile(String file) {
        try {
            return new String(Files.readAllBytes(new File(file).toPath()), Charset.forName("UTF-8"));
        } catch (IOException e) {
            // A failure comes back as this text, not as an exception. The bytes of a readable file
            // are decoded as UTF-8.
            return "cannot read file " + file + ": " + e;
        }
    }
}
