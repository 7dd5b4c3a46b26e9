/*
 * Wraps one JDK WebSocket connection: connect builds it from the session info's URI and headers,
 * installs a fresh Receiver as its listener, and on success stores the socket and a rebuilt
 * CONNECTED session info. Every send method becomes a MessageFrame and goes through sendFrame into
 * enqueue, which chains it onto lastSend so sends run one after another. The Receiver turns each
 * incoming frame into a message for the handler through notifyHandler. Its onClose and onError
 * complete the closed future that close waits on. Until connect succeeds, sends fail and close
 * does nothing.
 */
package com.aliyun.core.ws;

import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.message.BinaryMessage;
import com.aliyun.core.ws.message.Message;
import com.aliyun.core.ws.message.MessageFrame;
import com.aliyun.core.ws.message.MessageType;
import com.aliyun.core.ws.message.PingMessage;
import com.aliyun.core.ws.message.PongMessage;
import com.aliyun.core.ws.message.TextMessage;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * WebSocket session over the JDK's {@link WebSocket}, reporting to a {@link WebSocketHandler}.
 * <p>
 * Every received frame reaches {@link WebSocketHandler#handleRawMessage} as a text, binary, ping or
 * pong message; fragments are joined into one message unless the handler supports partial
 * messages. Sends are queued, since the JDK's WebSocket takes one send at a time.
 */
public class WebSocketSessionImpl implements WebSocketSession {

    /**
     * One HttpClient shared by every session; each connect only builds a new WebSocket from it.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final WebSocketHandler handler;
    private volatile SessionInfo sessionInfo;
    /**
     * Written by connect's completion and read from caller threads, hence volatile; it stays null
     * until a handshake succeeds, which enqueue and close both check.
     */
    private volatile WebSocket webSocket;
    /**
     * Tail of the send chain; it is only read and replaced inside the synchronized enqueue.
     */
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
    /**
     * Completed by onClose or onError and never replaced, so after the first close or error any
     * later close finishes as soon as its close frame is sent.
     */
    private final CompletableFuture<Void> closed = new CompletableFuture<>();

    public WebSocketSessionImpl(SessionInfo sessionInfo, WebSocketHandler handler) {
        this.sessionInfo = sessionInfo;
        this.handler = handler;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public void updateSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    @Override
    public boolean isOpen() {
        // Both checks are needed: webSocket is set only by a successful connect, while the session
        // info's state can leave connected afterwards.
        return webSocket != null && sessionInfo.isConnected();
    }

    /**
     * Opens the session's URI with its headers. On success the session info is CONNECTED, with the
     * selected subprotocol and the connected time, and the handler is told.
     */
    @Override
    public CompletableFuture<HandshakeResponse> connect() {
        SessionInfo info = sessionInfo.withState(SessionInfo.SessionState.CONNECTING);
        WebSocket.Builder builder = HTTP_CLIENT.newWebSocketBuilder();
        // Each header of the session is added to the handshake request.
        info.getHeaders().forEach(builder::header);
        // A new Receiver per connection starts with empty fragment buffers; handle runs for
        // success and failure alike.
        return builder.buildAsync(info.getUri(), new Receiver()).handle((ws, error) -> {
            if (error != null) {
                info.withState(SessionInfo.SessionState.ERROR);
                // Throwing inside handle makes the returned future complete exceptionally, with
                // this IllegalStateException wrapped in a CompletionException and the handshake
                // error as its cause.
                throw new IllegalStateException("Failed to connect to " + info.getUri(), error);
            }
            // The session info is rebuilt rather than changed: it keeps the request's fields and
            // adds the subprotocol the server chose and the CONNECTED state, carrying over the
            // connection request id.
            sessionInfo = SessionInfo.builder().sessionId(info.getSessionId()).uri(info.getUri())
                    .path(info.getPath()).selectedProtocol(ws.getSubprotocol()).extensions(info.getExtensions())
                    .headers(info.getHeaders()).attributes(info.getAttributes()).version(info.getVersion())
                    .state(SessionInfo.SessionState.CONNECTED).build()
                    .withRequestId(info.getConnectionRequestId());
            // webSocket is set before the handler hears of the connection, so isOpen is true and
            // sends work from inside afterConnectionEstablished.
            webSocket = ws;
            notifyHandler(() -> handler.afterConnectionEstablished(sessionInfo));
            return new HandshakeResponse(ws.getSubprotocol());
        });
    }

    @Override
    public CompletableFuture<Void> close() {
        return close(WebSocket.NORMAL_CLOSURE, "");
    }

    /**
     * Sends the close frame and completes once the server's close (or an error) has arrived.
     */
    @Override
    public CompletableFuture<Void> close(int closeCode, String reason) {
        // Closing a session that never connected does nothing and succeeds at once.
        if (webSocket == null) {
            return CompletableFuture.completedFuture(null);
        }
        if (sessionInfo.isConnected()) {
            sessionInfo.withState(SessionInfo.SessionState.DISCONNECTING);
        }
        // The close frame waits in line behind earlier sends, and the returned future finishes
        // only when closed does, after the server's close or an error.
        return enqueue(ws -> ws.sendClose(closeCode, reason)).thenCompose(v -> closed);
    }

    @Override
    public CompletableFuture<Void> sendFrame(MessageFrame frame) {
        ByteBuffer payload = frame.getPayload();
        switch (frame.getMessageType()) {
            case TEXT:
                // Text is decoded now, at call time, because the JDK sends text as characters;
                // decoding consumes the buffer's remaining bytes.
                String text = StandardCharsets.UTF_8.decode(payload).toString();
                return enqueue(ws -> ws.sendText(text, frame.isLast()));
            case BINARY:
                // The buffer is handed over as is and read only when the send runs, after earlier
                // sends, so the caller must not change it until the returned future completes.
                return enqueue(ws -> ws.sendBinary(payload, frame.isLast()));
            case PING:
                return enqueue(ws -> ws.sendPing(payload));
            // Ping and pong ignore isLast; any type other than TEXT, BINARY and PING is sent as a
            // pong.
            default:
                return enqueue(ws -> ws.sendPong(payload));
        }
    }

    @Override
    public CompletableFuture<Void> sendText(String text) {
        // Each convenience sender wraps its data in one final frame, so it goes out as a whole
        // message.
        return sendFrame(new MessageFrame(MessageType.TEXT, StandardCharsets.UTF_8.encode(text), true));
    }

    @Override
    public CompletableFuture<Void> sendBinary(ByteBuffer binary) {
        return sendFrame(new MessageFrame(MessageType.BINARY, binary, true));
    }

    @Override
    public CompletableFuture<Void> sendMessage(Message message) {
        // Only the message's type and bytes shape the frame; its headers are not sent.
        return sendFrame(new MessageFrame(message.getMessageType(), message.getBytes(), true));
    }

    @Override
    public CompletableFuture<Void> sendPing(ByteBuffer data) {
        return sendFrame(new MessageFrame(MessageType.PING, data, true));
    }

    @Override
    public CompletableFuture<Void> sendPong(ByteBuffer data) {
        return sendFrame(new MessageFrame(MessageType.PONG, data, true));
    }

    /**
     * Runs the send after the previous one has finished, whatever its outcome.
     */
    private synchronized CompletableFuture<Void> enqueue(Function<WebSocket, CompletableFuture<WebSocket>> send) {
        // The socket is read once, so the chained send uses the socket that was current when it
        // was queued.
        WebSocket ws = webSocket;
        if (ws == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Session is not connected"));
        }
        // handle swaps the previous send's result or failure for the socket, so one failed send
        // does not fail the next; e.g. if send 1 fails, send 2 still runs once send 1 has
        // finished, and only send 1's future reports the failure.
        CompletableFuture<Void> next = lastSend.handle((r, e) -> ws).thenCompose(send).thenApply(w -> null);
        // Replacing the tail under the lock keeps two concurrent callers from chaining onto the
        // same previous send and running together.
        lastSend = next;
        return next;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so handler methods that declare them
     * can be passed.
     */
    private interface HandlerCall {
        void run() throws Exception;
    }

    /**
     * Calls the handler; what it throws goes to its handleError.
     */
    private void notifyHandler(HandlerCall call) {
        try {
            // Handler failures never reach the JDK listener or the connect future; they go to
            // handleError instead.
            call.run();
        } catch (Exception e) {
            try {
                handler.handleError(sessionInfo, e);
            } catch (Exception ignored) {
                // the handler failed on its own error report; nothing is left to tell
            }
        }
    }

    private void deliver(AbstractWebSocketMessage message) {
        notifyHandler(() -> handler.handleRawMessage(sessionInfo, message));
    }

    /**
     * Copies the remaining bytes and moves the position to the limit, consuming the buffer; e.g.
     * position 2 and limit 6 yield 4 bytes.
     */
    static byte[] bytes(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    /**
     * Receives the JDK's callbacks, one message at a time.
     */
    private class Receiver implements WebSocket.Listener {
        /**
         * Used only when the handler takes no partial messages: each collects the fragments of the
         * message in progress and is emptied once its last fragment is delivered.
         */
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            if (handler.supportsPartialMessages()) {
                // With partial messages each fragment is delivered alone, and the last flag is not
                // passed on.
                deliver(TextMessage.builder().text(data.toString()).build());
            } else {
                text.append(data);
                if (last) {
                    deliver(TextMessage.builder().text(text.toString()).build());
                    text.setLength(0);
                }
            }
            // Requesting one more after each callback keeps the JDK delivering frames; returning
            // null lets it reuse the data at once, which is fine since the text was already
            // copied.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            if (handler.supportsPartialMessages()) {
                deliver(BinaryMessage.builder(bytes(data)).build());
            } else {
                // The fragment is copied because the JDK may reuse its buffer once this method
                // returns.
                binary.writeBytes(bytes(data));
                if (last) {
                    deliver(BinaryMessage.builder(binary.toByteArray()).build());
                    binary.reset();
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            // Control frames are never fragmented, so they are delivered directly.
            deliver(PingMessage.builder(bytes(message)).build());
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            deliver(PongMessage.builder(bytes(message)).build());
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            sessionInfo.withState(SessionInfo.SessionState.DISCONNECTED);
            // The handler hears of the close before closed completes, so a caller waiting in close
            // resumes only after afterConnectionClosed has run.
            notifyHandler(() -> handler.afterConnectionClosed(sessionInfo, statusCode, reason));
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            sessionInfo.withState(SessionInfo.SessionState.ERROR);
            notifyHandler(() -> handler.handleError(sessionInfo, error));
            // Completing closed here too keeps a pending close from waiting forever when the
            // connection fails instead of closing.
            closed.complete(null);
        }
    }
}
