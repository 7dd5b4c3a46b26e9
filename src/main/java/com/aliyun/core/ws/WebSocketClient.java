package com.aliyun.core.ws;

import com.aliyun.core.ws.event.EventHandler;
import com.aliyun.core.ws.event.WebSocketEvent;
import com.aliyun.core.ws.message.CloseFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Main WebSocket client interface for establishing WebSocket connections.
 */
public interface WebSocketClient extends AutoCloseable {

    /**
     * Connects to the WebSocket server.
     * 
     * @return a CompletableFuture that completes when connected
     */
    CompletableFuture<HandshakeResult> connect();

    /**
     * Disconnects from the WebSocket server.
     * 
     * @return a CompletableFuture that completes when disconnected
     */
    CompletableFuture<Void> disconnect();

    /**
     * Reconnects to the WebSocket server.
     * 
     * @return a CompletableFuture that completes when reconnected
     */
    CompletableFuture<HandshakeResult> reconnect();

    /**
     * Checks if the WebSocket is currently connected.
     * 
     * @return true if the socket is connected; otherwise false
     */
    boolean isConnected();

    /**
     * Gets the current connection state.
     *
     * @return the connection state
     */
    ConnectionState getConnectionState();

    /**
     * Sends a typed message to the WebSocket server.
     * 
     * @param message     the message to send
     * @param sendOptions options for the send operation
     * @param <T>         the message type
     * @return a CompletableFuture that completes with the send result
     */
    <T> CompletableFuture<SendResult> send(T message, SendOptions sendOptions);

    /**
     * Sends a typed message to the WebSocket server.
     * 
     * @param message the message to send
     * @param <T>     the message type
     * @return a CompletableFuture that completes with the send result
     */
    <T> CompletableFuture<SendResult> send(T message);

    /**
     * Sends binary data to the WebSocket server.
     * 
     * @param data        the binary data to send
     * @param sendOptions options for the send operation
     * @return a CompletableFuture that completes with the send result
     */
    CompletableFuture<SendResult> sendBinary(ByteBuffer data, SendOptions sendOptions);

    /**
     * Sends text data to the WebSocket server.
     *
     * @param text        the text to send
     * @param sendOptions options for the send operation
     * @return a CompletableFuture that completes with the send result
     */
    CompletableFuture<SendResult> sendText(String text, SendOptions sendOptions);

    /**
     * Sends a request and waits for a response.
     * 
     * @param request      the request to send
     * @param responseType the expected response type
     * @param options      options for the request
     * @param <TRequest>   the request type
     * @param <TResponse>  the response type
     * @return a CompletableFuture that completes with the response
     */
    <TRequest, TResponse> CompletableFuture<TResponse> request(TRequest request, Class<TResponse> responseType,
            RequestOptions options);

    /**
     * Sends a request and waits for a response.
     * 
     * @param request      the request to send
     * @param responseType the expected response type
     * @param <TRequest>   the request type
     * @param <TResponse>  the response type
     * @return a CompletableFuture that completes with the response
     */
    <TRequest, TResponse> CompletableFuture<TResponse> request(TRequest request, Class<TResponse> responseType);

    /**
     * Adds an event listener for a specific event type.
     * 
     * @param event   the event type
     * @param handler the event handler
     * @param <T>     the event data type
     */
    <T> void addEventListener(WebSocketEvent event, EventHandler<T> handler);

    /**
     * Removes an event listener for a specific event type.
     * 
     * @param event   the event type
     * @param handler the event handler
     * @param <T>     the event data type
     */
    <T> void removeEventListener(WebSocketEvent event, EventHandler<T> handler);

    /**
     * Sets the handler for WebSocket errors.
     * 
     * @param handler the error consumer
     */
    void setErrorHandler(Consumer<Throwable> handler);

    /**
     * Sets the handler for when the WebSocket connection closes.
     * 
     * @param handler the close consumer
     */
    void setCloseHandler(Consumer<CloseFrame> handler);

    /**
     * Gets metrics and statistics for this WebSocket client.
     * 
     * @return metrics for this WebSocket client
     */
    WebSocketMetrics getMetrics();

    /**
     * Gets health information for this WebSocket client.
     * 
     * @return health information for this WebSocket client
     */
    WebSocketHealth getHealth();
}
