/*
 * Groups the future a caller waits on, the class its response should have and the scheduled
 * timeout task, so one lookup yields all three; every field is final and is set once by the
 * constructor.
 */
package com.aliyun.core.ws;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;

/**
 * Represents a pending WebSocket request waiting for response.
 */
public class PendingRequest<T> {
    private final CompletableFuture<T> future;
    private final Class<T> responseType;
    private final ScheduledFuture<?> timeoutTask;

    public PendingRequest(CompletableFuture<T> future, Class<T> responseType, ScheduledFuture<?> timeoutTask) {
        this.future = future;
        this.responseType = responseType;
        this.timeoutTask = timeoutTask;
    }

    public CompletableFuture<T> getFuture() {
        return future;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public ScheduledFuture<?> getTimeoutTask() {
        return timeoutTask;
    }
}
