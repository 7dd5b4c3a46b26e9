package com.aliyun.core.ws;

import com.aliyun.core.ws.message.MessageHandler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of Subscription interface.
 */
public class SubscriptionImpl<T> implements Subscription {
    private final String id;
    private final String topic;
    private final Class<T> messageType;
    private final MessageHandler<T> handler;
    private final WebSocketClient client;
    /**
     * Starts active; compareAndSet below lets only one cancel call make the change.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    public SubscriptionImpl(String id, String topic, Class<T> messageType,
            MessageHandler<T> handler, WebSocketClient client) {
        this.id = id;
        this.topic = topic;
        this.messageType = messageType;
        this.handler = handler;
        this.client = client;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public boolean isActive() {
        return active.get();
    }

    /**
     * Only marks this inactive; the handler stays reachable through getHandler, so a dispatcher
     * must check isActive itself.
     */
    @Override
    public void cancel() {
        // Only marks the subscription inactive
        if (active.compareAndSet(true, false)) {
        }
    }

    public Class<T> getMessageType() {
        return messageType;
    }

    public MessageHandler<T> getHandler() {
        return handler;
    }
}
