/*
 * Holds a topic and subscription id for a subscribe request, with messageType fixed to
 * "subscribe". The constructor stores both values as given, nulls included.
 */
package com.aliyun.core.ws.message;

public class SubscribeMessage {
    private final String topic;
    private final String subscriptionId;
    private final String messageType = "subscribe";

    public SubscribeMessage(String topic, String subscriptionId) {
        this.topic = topic;
        this.subscriptionId = subscriptionId;
    }

    public String getTopic() {
        return topic;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getMessageType() {
        return messageType;
    }
}
