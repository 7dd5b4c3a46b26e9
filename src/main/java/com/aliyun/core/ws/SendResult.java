/*
 * Immutable outcome of a send, holding the message ID, a success flag, a timestamp and, on
 * failure, either a message or a Throwable. The three static factories fill the common cases
 * through the Builder, and nothing is changed after build.
 */
package com.aliyun.core.ws;

import java.time.Instant;

/**
 * Result of a message send operation.
 */
public class SendResult {
    private final String messageId;
    private final boolean success;
    private final Instant timestamp;
    private final String errorMessage;
    private final Throwable error;

    private SendResult(String messageId, boolean success, Instant timestamp, String errorMessage, Throwable error) {
        this.messageId = messageId;
        this.success = success;
        this.timestamp = timestamp;
        this.errorMessage = errorMessage;
        this.error = error;
    }

    /**
     * Creates a new builder for send result.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for send result.
     */
    public static class Builder {
        private String messageId;
        /**
         * Defaults to false, so a builder used without calling success gives a failed result.
         */
        private boolean success;
        /**
         * The timestamp is read when the builder is created, not when build runs, unless timestamp
         * is set explicitly.
         */
        private Instant timestamp = Instant.now();
        private String errorMessage;
        private Throwable error;

        public Builder messageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder error(Throwable error) {
            this.error = error;
            return this;
        }

        public SendResult build() {
            return new SendResult(messageId, success, timestamp, errorMessage, error);
        }
    }

    /**
     * Creates a successful send result.
     */
    public static SendResult success(String messageId) {
        // Leaves errorMessage and error null.
        return builder()
                .messageId(messageId)
                .success(true)
                .build();
    }

    /**
     * Creates a failed send result.
     */
    public static SendResult failure(String messageId, String errorMessage) {
        // Sets only errorMessage; getError returns null on a result from this factory.
        return builder()
                .messageId(messageId)
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }

    /**
     * Creates a failed send result with error.
     */
    public static SendResult failure(String messageId, Throwable error) {
        // Sets only error; getErrorMessage returns null here, so code reading failures must check
        // both getters. A bare null second argument matches both overloads and does not compile
        // without a cast.
        return builder()
                .messageId(messageId)
                .success(false)
                .error(error)
                .build();
    }

    // Getters
    public String getMessageId() {
        return messageId;
    }

    /**
     * True only for results built with success(true), as success(messageId) does.
     */
    public boolean isSuccess() {
        return success;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Throwable getError() {
        return error;
    }
}
