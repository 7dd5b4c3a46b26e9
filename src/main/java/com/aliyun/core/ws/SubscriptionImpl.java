package com.aliyun.core.ws;

import com.aliyun.core.ws.message.MessageHandler;
import com.aliyun.core.ws.message.UnsubscribeMessage;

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
     * Marks this inactive and sends an UnsubscribeMessage through the client; the handler stays
     * reachable through getHandler, so a dispatcher must check isActive itself.
     */
    @Override
    public void cancel() {
        // Only the first call marks the subscription inactive and tells the server
        if (active.compareAndSet(true, false)) {
            client.send(new UnsubscribeMessage(id),
                    SendOptions.builder().messageType("unsubscribe").format("json").build());
        }
    }

    public Class<T> getMessageType() {
        return messageType;
    }

    public MessageHandler<T> getHandler() {
        return handler;
    }
}
