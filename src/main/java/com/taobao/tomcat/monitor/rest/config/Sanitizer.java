package com.taobao.tomcat.monitor.rest.config;

import java.util.regex.Pattern;

/**
 * Masks the values of keys that name a secret, such as db.password or AWS_SECRET_ACCESS_KEY.
 */
public class Sanitizer {

    /**
     * Matches anywhere in the key, ignoring case. For example, db.password, API_TOKEN and
     * privateKey all match.
     */
    private static final Pattern SECRET_KEY = Pattern.compile(
            ".*(password|passwd|secret|token|credential|private[._-]?key|access[._-]?key).*",
            Pattern.CASE_INSENSITIVE);

    public Object sanitize(String key, Object value) {
        // A null value stays null, so a missing value is not shown as masked.
        if (value == null || key == null || !SECRET_KEY.matcher(key).matches()) {
            return value;
        }
        return "******";
    }
}
