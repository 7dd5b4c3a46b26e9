package com.aliyun.core.ws.event;

/**
 * Handler for a client event.
 *
 * @param <T> the event data type, see {@link WebSocketEvent}
 */
@FunctionalInterface
public interface EventHandler<T> {

    /**
     * Handles an event.
     *
     * @param data the event data
     */
    void handle(T data);
}
