/*
 * Stand-in for com.alibaba.middleware.health.Health: a status and its details, made by a Builder.
 */
package com.alibaba.middleware.health;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Health implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Status status;

    private final Map<String, Object> details;

    private Health(Builder builder) {
        this.status = new Status(builder.code);
        this.details = builder.details;
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public static class Builder {

        private Status.Code code = Status.Code.UNKNOWN;

        private final Map<String, Object> details = new LinkedHashMap<String, Object>();

        public Builder up() {
            return status(Status.Code.UP);
        }

        public Builder down() {
            return status(Status.Code.DOWN);
        }

        public Builder down(Throwable error) {
            return down().withDetail("error", error.getClass().getName() + ": " + error.getMessage());
        }

        public Builder status(Status.Code code) {
            this.code = code;
            return this;
        }

        public Builder withDetail(String key, Object value) {
            details.put(key, value);
            return this;
        }

        public Health build() {
            return new Health(this);
        }
    }
}
