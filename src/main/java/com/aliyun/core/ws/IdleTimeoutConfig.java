/*
 * Immutable settings for idle-timeout handling, built through the nested Builder whose field
 * defaults match defaultConfig: checking on, a three-minute idle limit, reconnect-on-send on, and
 * a 30-second activity check interval. The builder collects values, build passes the builder to
 * the private constructor, and the getters expose the copied fields.
 */
package com.aliyun.core.ws;

import java.time.Duration;

/**
 * Configuration for idle timeout handling.
 */
public class IdleTimeoutConfig {

    /**
     * Whether to enable idle timeout checking.
     */
    private final boolean enableIdleTimeout;

    /**
     * Maximum idle time before timeout.
     */
    private final Duration idleTimeout;

    /**
     * Whether to enable auto-reconnect on send attempt after timeout.
     */
    private final boolean enableAutoReconnectOnSend;

    /**
     * Interval for checking last activity time.
     */
    private final Duration lastActivityCheckInterval;

    /**
     * Copies each builder field once, so later setter calls on the same builder do not change an
     * instance already built; no value is checked, so null or non-positive durations pass through
     * as given.
     */
    private IdleTimeoutConfig(Builder builder) {
        this.enableIdleTimeout = builder.enableIdleTimeout;
        this.idleTimeout = builder.idleTimeout;
        this.enableAutoReconnectOnSend = builder.enableAutoReconnectOnSend;
        this.lastActivityCheckInterval = builder.lastActivityCheckInterval;
    }

    /**
     * Creates a new builder for IdleTimeoutConfig.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the default idle timeout configuration.
     */
    public static IdleTimeoutConfig defaultConfig() {
        // Sets every option explicitly to the same values the Builder fields start with, so the
        // result matches builder().build().
        return builder()
                .enableIdleTimeout(true)
                .idleTimeout(Duration.ofMinutes(3))
                .enableAutoReconnectOnSend(true)
                .lastActivityCheckInterval(Duration.ofSeconds(30))
                .build();
    }

    /**
     * Builder for IdleTimeoutConfig.
     */
    public static class Builder {
        /**
         * These initializers are the defaults for any setter not called; each setter returns the
         * builder for chaining.
         */
        private boolean enableIdleTimeout = true;
        private Duration idleTimeout = Duration.ofMinutes(3);
        private boolean enableAutoReconnectOnSend = true;
        private Duration lastActivityCheckInterval = Duration.ofSeconds(30);

        public Builder enableIdleTimeout(boolean enable) {
            this.enableIdleTimeout = enable;
            return this;
        }

        public Builder idleTimeout(Duration timeout) {
            this.idleTimeout = timeout;
            return this;
        }

        public Builder enableAutoReconnectOnSend(boolean enable) {
            this.enableAutoReconnectOnSend = enable;
            return this;
        }

        public Builder lastActivityCheckInterval(Duration interval) {
            this.lastActivityCheckInterval = interval;
            return this;
        }

        /**
         * Each call creates a new instance from the current builder values, so one builder can
         * produce several configs.
         */
        public IdleTimeoutConfig build() {
            return new IdleTimeoutConfig(this);
        }
    }

    public boolean isEnableIdleTimeout() {
        return enableIdleTimeout;
    }

    public Duration getIdleTimeout() {
        return idleTimeout;
    }

    public boolean isEnableAutoReconnectOnSend() {
        return enableAutoReconnectOnSend;
    }

    public Duration getLastActivityCheckInterval() {
        return lastActivityCheckInterval;
    }

    @Override
    public String toString() {
        // Durations print in ISO-8601 form through Duration.toString, for example PT3M for three
        // minutes and PT30S for thirty seconds.
        return "IdleTimeoutConfig{" +
               "enableIdleTimeout=" + enableIdleTimeout +
               ", idleTimeout=" + idleTimeout +
               ", enableAutoReconnectOnSend=" + enableAutoReconnectOnSend +
               ", lastActivityCheckInterval=" + lastActivityCheckInterval +
               '}';
    }
}
