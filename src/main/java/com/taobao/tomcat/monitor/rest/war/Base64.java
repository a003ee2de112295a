package com.taobao.tomcat.monitor.rest.war;

/**
 * Base64 text of bytes.
 */
public class Base64 {

    /** Leaves out the line breaks. */
    public static final int NO_WRAP = 2;

    /** Without NO_WRAP the text is broken into lines of 76 characters. */
    public static String encodeToString(byte[] input, int flags) {
        // Only the NO_WRAP bit is tested, so other bits change nothing. The MIME encoder ends its
        // lines with \r\n.
        return (flags & NO_WRAP) != 0 ? java.util.Base64.getEncoder().encodeToString(input)
                : java.util.Base64.getMimeEncoder().encodeToString(input);
    }
}
