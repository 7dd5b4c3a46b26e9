package com.aliyun.core.ws.message;

/**
 * WebSocket message types.
 */
public enum MessageType {
    /**
     * There is no close type; closing goes through close(code, reason).
     */
    TEXT, BINARY, PING, PONG
}
