package com.aliyun.core.ws;

/**
 * Constants for WebSocket protocol types.
 */
public final class ProtocolType {
    
    /**
     * WebSocket over TCP protocol.
     */
    public static final String WS = "ws";
    
    /**
     * WebSocket over TLS/SSL protocol.
     */
    public static final String WSS = "wss";
    
    /**
     * Private so the class only holds the scheme constants.
     */
    private ProtocolType() {
        // Prevent instantiation
    }
}
