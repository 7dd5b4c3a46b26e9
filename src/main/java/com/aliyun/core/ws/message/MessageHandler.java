package com.aliyun.core.ws.message;

/**
 * Handler for the typed messages of a subscription.
 *
 * @param <T> the message type
 */
@FunctionalInterface
public interface MessageHandler<T> {

    /**
     * Handles a received message.
     *
     * @param message the message
     */
    void handle(T message);
}
