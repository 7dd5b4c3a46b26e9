/*
 * Immutable snapshot of client health: a healthy flag, last heartbeat time, connection uptime,
 * error rate and a status text, set through a Builder and read through getters.
 */
package com.aliyun.core.ws;

import java.time.Duration;
import java.time.Instant;

/**
 * Health information for WebSocket client.
 */
public class WebSocketHealth {
    private final boolean isHealthy;
    private final Instant lastHeartbeat;
    private final Duration connectionUptime;
    private final double errorRate;
    private final String status;

    /**
     * Values are stored exactly as the builder holds them; isHealthy is not derived from errorRate
     * or any other field here, so it holds whatever the builder was given.
     */
    private WebSocketHealth(boolean isHealthy, Instant lastHeartbeat, Duration connectionUptime,
            double errorRate, String status) {
        this.isHealthy = isHealthy;
        this.lastHeartbeat = lastHeartbeat;
        this.connectionUptime = connectionUptime;
        this.errorRate = errorRate;
        this.status = status;
    }

    /**
     * Creates a new builder for WebSocket health.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for WebSocketHealth.
     */
    public static class Builder {
        /**
         * Unset fields default to false, null or 0.0, so a builder built straight away reports
         * unhealthy with no heartbeat, uptime or status.
         */
        private boolean isHealthy;
        private Instant lastHeartbeat;
        private Duration connectionUptime;
        private double errorRate;
        private String status;

        public Builder isHealthy(boolean isHealthy) {
            this.isHealthy = isHealthy;
            return this;
        }

        public Builder lastHeartbeat(Instant lastHeartbeat) {
            this.lastHeartbeat = lastHeartbeat;
            return this;
        }

        public Builder connectionUptime(Duration connectionUptime) {
            this.connectionUptime = connectionUptime;
            return this;
        }

        /**
         * Stored as given with no range enforced, so both a fraction like 0.05 and a percentage
         * like 5.0 are accepted unchanged.
         */
        public Builder errorRate(double errorRate) {
            this.errorRate = errorRate;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public WebSocketHealth build() {
            return new WebSocketHealth(isHealthy, lastHeartbeat, connectionUptime, errorRate, status);
        }
    }

    // Getters
    public boolean isHealthy() {
        return isHealthy;
    }

    public Instant getLastHeartbeat() {
        return lastHeartbeat;
    }

    public Duration getConnectionUptime() {
        return connectionUptime;
    }

    public double getErrorRate() {
        return errorRate;
    }

    public String getStatus() {
        return status;
    }
}
