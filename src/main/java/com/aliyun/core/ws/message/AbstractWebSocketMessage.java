package com.aliyun.core.ws.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the WebSocket messages, holding their headers.
 */
public abstract class AbstractWebSocketMessage implements Message {

    private final Map<String, String> headers;

    /**
     * The map is copied; null gives no headers.
     */
    protected AbstractWebSocketMessage(Map<String, String> headers) {
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new copy on each call; edits to it do not reach the message.
        return new HashMap<>(headers);
    }
}
