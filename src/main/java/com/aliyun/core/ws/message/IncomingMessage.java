/*
 * Holds one received typed message until it is deserialized, with its id, messageType, headers,
 * payload bytes and format fixed at construction. WebSocketStreamImpl, for one, chooses its action
 * by messageType and reads a streamError's payload as UTF-8 text.
 */
package com.aliyun.core.ws.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A received typed message, its payload already decompressed but not yet deserialized.
 */
public class IncomingMessage {
    private final String messageId;
    private final String messageType;
    private final Map<String, String> headers;
    private final byte[] payload;
    private final String format;

    /**
     * Headers are copied; null gives none.
     */
    public IncomingMessage(String messageId, String messageType, Map<String, String> headers, byte[] payload,
            String format) {
        this.messageId = messageId;
        this.messageType = messageType;
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
        this.payload = payload;
        this.format = format;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getHeaders() {
        // A new map on each call, so callers cannot change the message's headers.
        return new HashMap<>(headers);
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getFormat() {
        return format;
    }
}
