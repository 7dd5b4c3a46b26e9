package com.aliyun.core.ws;

import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.message.IncomingMessage;

/**
 * Handler interface for WebSocket message handling.
 */
public interface WebSocketHandler {

    /**
     * Called when a new WebSocket connection is established.
     *
     * @param session the WebSocket session
     * @throws Exception if an error occurs
     */
    void afterConnectionEstablished(SessionInfo session) throws Exception;

    /**
     * Handles a binary or text message received from the WebSocket.
     *
     * @param session the WebSocket session
     * @param message the message
     * @throws Exception if an error occurs
     */
    void handleRawMessage(SessionInfo session, AbstractWebSocketMessage message) throws Exception;

    /**
     * Handles a typed message received from the WebSocket.
     * 
     * @param session the WebSocket session
     * @param message the incoming message
     * @throws Exception if an error occurs
     */
    void handleMessage(SessionInfo session, IncomingMessage message) throws Exception;

    /**
     * Handles WebSocket transport errors.
     *
     * @param session the WebSocket session
     * @param error   the error
     * @throws Exception if an error occurs
     */
    void handleError(SessionInfo session, Throwable error) throws Exception;

    /**
     * Called after a WebSocket connection is closed.
     *
     * @param session    the WebSocket session
     * @param statusCode the close status code
     * @param reason     the close reason
     * @throws Exception if an error occurs
     */
    void afterConnectionClosed(SessionInfo session, int statusCode, String reason) throws Exception;

    /**
     * Indicates whether this handler supports partial messages.
     *
     * @return true if partial messages are supported
     */
    boolean supportsPartialMessages();
}
