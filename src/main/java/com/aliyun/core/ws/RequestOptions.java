/*
 * Immutable options for a request/response call, built with a Builder that defaults to a 30-second
 * timeout, format "json", no compression and no headers.
 */
package com.aliyun.core.ws;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Request options for request/response communication.
 */
public class RequestOptions {
    private final Duration timeout;
    private final String format;
    private final boolean compressed;
    private final Map<String, String> headers;

    private RequestOptions(Duration timeout, String format, boolean compressed, Map<String, String> headers) {
        this.timeout = timeout;
        this.format = format;
        this.compressed = compressed;
        // Copies the header map so the instance holds its own; a null map becomes an empty one.
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
    }

    /**
     * Creates a new builder for request options.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates default request options.
     */
    public static RequestOptions defaultOptions() {
        return builder().build();
    }

    /**
     * Builder for request options.
     */
    public static class Builder {
        /**
         * The builder keeps one mutable header map across header calls; build copies it, so
         * headers added after a build do not reach options already built.
         */
        private Duration timeout = Duration.ofSeconds(30);
        private String format = "json";
        private boolean compressed = false;
        private Map<String, String> headers = new HashMap<>();

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder format(String format) {
            this.format = format;
            return this;
        }

        public Builder compressed(boolean compressed) {
            this.compressed = compressed;
            return this;
        }

        /**
         * Putting an existing key replaces its value, since the map is a HashMap.
         */
        public Builder header(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(timeout, format, compressed, headers);
        }
    }

    // Getters
    public Duration getTimeout() {
        return timeout;
    }

    public String getFormat() {
        return format;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * Returns a fresh copy on each call, so changes made by the caller never reach the stored
     * headers.
     */
    public Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }
}
