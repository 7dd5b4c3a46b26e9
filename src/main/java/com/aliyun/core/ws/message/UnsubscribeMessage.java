/*
 * Carries only the subscription id to cancel, with messageType fixed to "unsubscribe". It holds no
 * topic.
 */
package com.aliyun.core.ws.message;

public class UnsubscribeMessage {
    private final String subscriptionId;
    private final String messageType = "unsubscribe";

    public UnsubscribeMessage(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getMessageType() {
        return messageType;
    }
}
