package com.aliyun.core.ws;

/**
 * Connection state of a client.
 */
public enum ConnectionState {
    /**
     * The client moves CONNECTING or RECONNECTING to CONNECTED only when the session reports the
     * connection established.
     */
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RECONNECTING
}
