/*
 * Drives WebSocketSessionImpl directly through an anonymous WebSocketHandler that pushes every
 * callback into one queue, so the test checks their order. First comes the open notice, then raw
 * messages for the echoed text, the binary frame and the pong, then the close code and reason. The
 * session's state in SessionInfo is checked after connect and again after close. The server is
 * started inside the test and stopped after it.
 */
package com.aliyun.core.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.message.IncomingMessage;
import com.aliyun.core.ws.message.MessageType;
import com.aliyun.core.ws.stub.EchoServer;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebSocketSessionImplTest {

    private EchoServer server;

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    @Test
    void sessionExchangesFramesWithTheServerThroughItsHandler() throws Exception {
        server = EchoServer.startOnFreePort();
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        WebSocketHandler handler = new WebSocketHandler() {
            // Every callback except handleMessage adds a marker or object to received, so only raw
            // messages are checked.
            public void afterConnectionEstablished(SessionInfo session) {
                received.add("open");
            }

            public void handleRawMessage(SessionInfo session, AbstractWebSocketMessage message) {
                received.add(message);
            }

            public void handleMessage(SessionInfo session, IncomingMessage message) {
            }

            public void handleError(SessionInfo session, Throwable error) {
                received.add(error);
            }

            public void afterConnectionClosed(SessionInfo session, int statusCode, String reason) {
                received.add(statusCode + " " + reason);
            }

            // Returns false, so the test expects each echoed frame as a single message.
            public boolean supportsPartialMessages() {
                return false;
            }
        };
        SessionInfo info = SessionInfo.builder().uri(URI.create("ws://localhost:" + server.getPort())).build();
        WebSocketSessionImpl session = new WebSocketSessionImpl(info, handler);

        session.connect().get(5, TimeUnit.SECONDS);
        assertEquals("open", received.poll(5, TimeUnit.SECONDS));
        assertTrue(session.isOpen());
        assertEquals(SessionInfo.SessionState.CONNECTED, session.getSessionInfo().getState());

        session.sendText("hello");
        session.sendBinary(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        // The ping is answered with a pong carrying the same bytes, and it arrives after the text
        // and binary echoes.
        session.sendPing(ByteBuffer.wrap(new byte[] {9}));
        AbstractWebSocketMessage text = (AbstractWebSocketMessage) received.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", text.getPayload());
        AbstractWebSocketMessage binary = (AbstractWebSocketMessage) received.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) binary.getPayload());
        AbstractWebSocketMessage pong = (AbstractWebSocketMessage) received.poll(5, TimeUnit.SECONDS);
        assertEquals(MessageType.PONG, pong.getMessageType());
        assertArrayEquals(new byte[] {9}, (byte[]) pong.getPayload());

        // Closing with code 4000 and reason "done" reaches afterConnectionClosed as "4000 done",
        // and the session then reads as closed and DISCONNECTED.
        session.close(4000, "done").get(5, TimeUnit.SECONDS);
        assertEquals("4000 done", received.poll(5, TimeUnit.SECONDS));
        assertFalse(session.isOpen());
        assertEquals(SessionInfo.SessionState.DISCONNECTED, session.getSessionInfo().getState());
    }
}
