package com.aliyun.core.ws.event;

/**
 * Events a client fires to its listeners.
 */
public enum WebSocketEvent {
    /**
     * The connection is open; the data is the {@link com.aliyun.core.ws.SessionInfo}.
     */
    CONNECTED,
    /**
     * The connection closed; the data is the {@link com.aliyun.core.ws.message.CloseFrame}.
     */
    DISCONNECTED,
    /**
     * A text or binary message arrived; the data is the
     * {@link com.aliyun.core.ws.message.AbstractWebSocketMessage}.
     */
    MESSAGE,
    /**
     * An error occurred; the data is the {@link Throwable}.
     */
    ERROR
}
