package com.aliyun.core.ws;

import java.time.Duration;

/**
 * Configuration for WebSocket automatic reconnection.
 *
 * <p>
 * This class defines the behavior of WebSocket reconnection attempts when
 * connections are lost, including retry limits and backoff strategies.
 * </p>
 */
public class ReconnectConfig {

    /**
     * Fields are mutable and set directly by the Builder, so these initial values are the defaults
     * for every field left unset.
     */
    private boolean enableAutoReconnect = true;
    private int maxRetryAttempts = 5;
    private Duration initialDelay = Duration.ofSeconds(1);
    private Duration maxDelay = Duration.ofSeconds(30);
    private double backoffMultiplier = 2.0;
    private ReconnectStrategy strategy = ReconnectStrategy.EXPONENTIAL_BACKOFF;

    /**
     * Creates a new builder for ReconnectConfig, starting from default values.
     * <p>
     * Default values:
     * <ul>
     * <li>enableAutoReconnect = true</li>
     * <li>maxRetryAttempts = 5</li>
     * <li>initialDelay = 1 second</li>
     * <li>maxDelay = 30 seconds</li>
     * <li>backoffMultiplier = 2.0</li>
     * <li>strategy = EXPONENTIAL_BACKOFF</li>
     * </ul>
     * </p>
     *
     * @return new builder for ReconnectConfig
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder pattern for ReconnectConfig.
     */
    public static class Builder {
        /**
         * build() hands back this same instance, so a setter called after build() changes the
         * config already returned, and every build() from one builder returns one shared object.
         */
        private ReconnectConfig config = new ReconnectConfig();

        public Builder enableAutoReconnect(boolean enable) {
            config.enableAutoReconnect = enable;
            return this;
        }

        /**
         * No range check: zero or a negative count is stored as given.
         */
        public Builder maxRetryAttempts(int attempts) {
            config.maxRetryAttempts = attempts;
            return this;
        }

        public Builder initialDelay(Duration delay) {
            config.initialDelay = delay;
            return this;
        }

        public Builder maxDelay(Duration delay) {
            config.maxDelay = delay;
            return this;
        }

        /**
         * Stored unchecked; a multiplier of 1.0 or below keeps exponential delays from growing.
         */
        public Builder backoffMultiplier(double multiplier) {
            config.backoffMultiplier = multiplier;
            return this;
        }

        public Builder strategy(ReconnectStrategy strategy) {
            config.strategy = strategy;
            return this;
        }

        public ReconnectConfig build() {
            return config;
        }
    }

    // Getters
    public boolean isEnableAutoReconnect() {
        return enableAutoReconnect;
    }

    public int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public Duration getInitialDelay() {
        return initialDelay;
    }

    public Duration getMaxDelay() {
        return maxDelay;
    }

    public double getBackoffMultiplier() {
        return backoffMultiplier;
    }

    public ReconnectStrategy getStrategy() {
        return strategy;
    }

    /**
     * Reconnection strategy.
     */
    public enum ReconnectStrategy {
        FIXED_DELAY, EXPONENTIAL_BACKOFF, LINEAR_BACKOFF, CUSTOM
    }
}
