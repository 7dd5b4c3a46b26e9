package com.aliyun.core.ws;

/**
 * Result of a client connect: the session and the server's handshake response.
 */
public class HandshakeResult {
    private final SessionInfo sessionInfo;
    private final HandshakeResponse response;

    public HandshakeResult(SessionInfo sessionInfo, HandshakeResponse response) {
        this.sessionInfo = sessionInfo;
        this.response = response;
    }

    /**
     * The session this connect opened; each later connect or reconnect opens a new session with a
     * new random id.
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public HandshakeResponse getResponse() {
        return response;
    }
}
