package com.aliyun.core.ws;

/**
 * Interface for message subscriptions.
 */
public interface Subscription {

    /**
     * Gets the unique identifier of this subscription.
     * 
     * @return the subscription ID
     */
    String getId();

    /**
     * Gets the topic this subscription is listening to.
     * 
     * @return the topic pattern
     */
    String getTopic();

    /**
     * Checks if the subscription is still active.
     * 
     * @return true if active, false otherwise
     */
    boolean isActive();

    /**
     * Cancels the subscription.
     */
    void cancel();
}
