/*
 * Immutable options for one send, built with a Builder whose defaults are no message ID, message
 * type "message", format "string", no compression, no headers and priority 0. The constructor and
 * getHeaders both copy the header map, so an instance never shares it.
 */
package com.aliyun.core.ws;

import java.util.HashMap;
import java.util.Map;

/**
 * Send options for message sending.
 */
public class SendOptions {
    private final String messageId;
    private final String messageType;
    private final String format;
    private final boolean compressed;
    private final Map<String, String> headers;
    /**
     * Priority is stored as given with no range check; the default is 0.
     */
    private final int priority;

    private SendOptions(String messageId, String messageType, String format, boolean compressed,
            Map<String, String> headers, int priority) {
        this.messageId = messageId;
        this.messageType = messageType;
        this.format = format;
        this.compressed = compressed;
        // A null header map, as set through headers(null), becomes an empty map here.
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
        this.priority = priority;
    }

    /**
     * Creates a new builder for send options.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates default send options.
     */
    public static SendOptions defaultOptions() {
        return builder().build();
    }

    /**
     * Builder for send options.
     */
    public static class Builder {
        private String messageId;
        private String messageType = "message";
        private String format = "string";
        private boolean compressed = false;
        private Map<String, String> headers = new HashMap<>();
        private int priority = 0;

        public Builder messageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder messageType(String messageType) {
            this.messageType = messageType;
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
         * Keeps the caller's map itself rather than a copy, so later header calls write into that
         * map, and it replaces any headers added before.
         */
        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Adds to whichever map the builder holds now, either the default one or the one passed to
         * headers; a repeated key keeps the last value.
         */
        public Builder header(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public SendOptions build() {
            return new SendOptions(messageId, messageType, format, compressed, headers, priority);
        }
    }

    // Getters
    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getFormat() {
        return format;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public Map<String, String> getHeaders() {
        // Each call returns a new copy; editing it leaves these options unchanged.
        return new HashMap<>(headers);
    }

    public int getPriority() {
        return priority;
    }
}
