package com.taobao.tomcat.monitor.util;

import java.net.URLConnection;

/**
 * Tells the mime type of a file from its name.
 */
public class MimeTypeUtil {

    /** The JDK's mime type for the file's extension, text/plain when it knows none. */
    public static String getMimeType(String path) {
        // The file is never opened; only its name is looked up.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(path);
        return mimeType != null ? mimeType : "text/plain";
    }
}
