/*
 * Holds a fixed copy of a client's five counters, taken from the live counters when getMetrics
 * builds it, so later traffic does not change it.
 */
package com.aliyun.core.ws;

/**
 * Counts of a client's traffic and errors, taken when it was built.
 */
public class WebSocketMetrics {
    private final long messagesSent;
    private final long messagesReceived;
    private final long bytesSent;
    private final long bytesReceived;
    private final long errorCount;

    /**
     * Order is sent messages, received messages, sent bytes, received bytes, errors; swapping two
     * longs still compiles, so callers must keep it.
     */
    public WebSocketMetrics(long messagesSent, long messagesReceived, long bytesSent, long bytesReceived,
            long errorCount) {
        this.messagesSent = messagesSent;
        this.messagesReceived = messagesReceived;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.errorCount = errorCount;
    }

    public long getMessagesSent() {
        return messagesSent;
    }

    public long getMessagesReceived() {
        return messagesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getErrorCount() {
        return errorCount;
    }

    @Override
    public String toString() {
        // Prints all five counters on one line.
        return "WebSocketMetrics{messagesSent=" + messagesSent + ", messagesReceived=" + messagesReceived
                + ", bytesSent=" + bytesSent + ", bytesReceived=" + bytesReceived + ", errorCount=" + errorCount + '}';
    }
}
