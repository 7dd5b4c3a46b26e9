/*
 * Immutable settings for one stream: an ID, the expected message class, a timeout and a buffer
 * size, built through a Builder.
 */
package com.aliyun.core.ws;

import java.time.Duration;

/**
 * Stream configuration for streaming operations.
 */
public class StreamConfig {
    private final String streamId;
    private final Class<?> messageType;
    private final Duration timeout;
    private final int bufferSize;

    /**
     * Stores values as given with no checks, so a zero or negative buffer size or a null timeout
     * reaches the getters unchanged.
     */
    private StreamConfig(String streamId, Class<?> messageType, Duration timeout, int bufferSize) {
        this.streamId = streamId;
        this.messageType = messageType;
        this.timeout = timeout;
        this.bufferSize = bufferSize;
    }

    /**
     * Creates a new builder for stream config.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for stream config.
     */
    public static class Builder {
        private String streamId;
        private Class<?> messageType;
        /**
         * Defaults are a five-minute timeout and a buffer size of 1000; streamId and messageType
         * stay null unless set.
         */
        private Duration timeout = Duration.ofMinutes(5);
        private int bufferSize = 1000;

        public Builder streamId(String streamId) {
            this.streamId = streamId;
            return this;
        }

        public Builder messageType(Class<?> messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder bufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        /**
         * Each call makes a new instance from the current builder values, so one builder can
         * produce several configs.
         */
        public StreamConfig build() {
            return new StreamConfig(streamId, messageType, timeout, bufferSize);
        }
    }

    // Getters
    public String getStreamId() {
        return streamId;
    }

    public Class<?> getMessageType() {
        return messageType;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
