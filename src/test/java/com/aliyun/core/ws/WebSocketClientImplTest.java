/*
 * Tests WebSocketClientImpl end to end against the echo server. It covers the connection lifecycle
 * and its events, metrics and health, failed-send results, compression, and a caller-supplied
 * frame handler. The connect helper builds a client with JSON serialisation, gzip compression, and
 * both auto-reconnect and idle timeout turned off, then waits for the handshake. Each test adds
 * its own DataConfig settings through the builder it passes in. Sends report failure inside a
 * SendResult rather than as a failed future, so the tests read isSuccess and getError. After each
 * test the client, if one was created, is closed before the server stops.
 */
package com.aliyun.core.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.core.ws.data.DataConfig;
import com.aliyun.core.ws.data.GzipDataCompressor;
import com.aliyun.core.ws.data.JsonDataSerializer;
import com.aliyun.core.ws.event.WebSocketEvent;
import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.message.CloseFrame;
import com.aliyun.core.ws.stub.EchoServer;
import com.google.gson.Gson;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebSocketClientImplTest {

    private EchoServer server;
    private WebSocketClientImpl client;

    @BeforeEach
    void startServer() throws Exception {
        server = EchoServer.startOnFreePort();
    }

    @AfterEach
    void stop() throws Exception {
        if (client != null) {
            client.close();
        }
        server.stop();
    }

    /**
     * Takes a partly built DataConfig so that each test sets only what it checks, such as
     * maxFrameSize or a frame handler; the serializer and compressor are always added here.
     */
    private WebSocketClientImpl connect(DataConfig.Builder dataConfig) throws Exception {
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + server.getPort()),
                dataConfig.serializer(new JsonDataSerializer()).compressor(new GzipDataCompressor()).build(),
                ReconnectConfig.builder().enableAutoReconnect(false).build(),
                IdleTimeoutConfig.builder().enableIdleTimeout(false).enableAutoReconnectOnSend(false).build());
        client.connect().get(5, TimeUnit.SECONDS);
        return client;
    }

    @Test
    void clientSendsAnObjectAndReceivesItsEcho() throws Exception {
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + server.getPort()));
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // One queue collects all three event kinds in arrival order, so the polls expect
        // CONNECTED's SessionInfo, then the echoed payload, then the CloseFrame.
        client.addEventListener(WebSocketEvent.CONNECTED, events::add);
        client.addEventListener(WebSocketEvent.MESSAGE,
                (AbstractWebSocketMessage message) -> events.add(message.getPayload()));
        client.addEventListener(WebSocketEvent.DISCONNECTED, events::add);

        HandshakeResult result = client.connect().get(5, TimeUnit.SECONDS);
        assertTrue(client.isConnected());
        assertEquals(ConnectionState.CONNECTED, client.getConnectionState());
        assertEquals(result.getSessionInfo(), events.poll(5, TimeUnit.SECONDS));

        // The map goes out in an envelope that carries the generated message id, so the echo must
        // contain both the id and the key.
        SendResult sent = client.send(Map.of("greeting", "hello")).get(5, TimeUnit.SECONDS);
        assertTrue(sent.isSuccess());
        String echoed = (String) events.poll(5, TimeUnit.SECONDS);
        assertTrue(echoed.contains(sent.getMessageId()) && echoed.contains("greeting"), echoed);
        assertEquals(1, client.getMetrics().getMessagesSent());
        assertEquals(1, client.getMetrics().getMessagesReceived());
        // The echo is byte for byte the frame sent, so after one message each way the bytes sent
        // equal the bytes received.
        assertEquals(client.getMetrics().getBytesSent(), client.getMetrics().getBytesReceived());
        assertTrue(client.getHealth().isHealthy());

        client.disconnect().get(5, TimeUnit.SECONDS);
        // disconnect closes with normal closure (1000), which arrives as the DISCONNECTED event's
        // CloseFrame; health turns unhealthy once the client is disconnected.
        assertEquals(WebSocket.NORMAL_CLOSURE, ((CloseFrame) events.poll(5, TimeUnit.SECONDS)).getCode());
        assertEquals(ConnectionState.DISCONNECTED, client.getConnectionState());
        assertFalse(client.getHealth().isHealthy());
    }

    @Test
    void uriWhoseSchemeIsNotWebSocketFailsConnect() {
        // An http scheme is rejected: connect's future fails with IllegalArgumentException and the
        // state stays DISCONNECTED.
        client = new WebSocketClientImpl(URI.create("http://localhost:" + server.getPort()));
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.connect().get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        assertEquals(ConnectionState.DISCONNECTED, client.getConnectionState());
    }

    @Test
    void failedSendsGiveFailedResults() throws Exception {
        // With maxFrameSize at 64 bytes, the 65-character ASCII text below is 65 bytes, one over
        // the limit.
        connect(DataConfig.builder().maxFrameSize(64));
        // "xml" is not a supported format, so the failure comes back inside the SendResult instead
        // of being thrown by get.
        SendResult badFormat = client.send("x", SendOptions.builder().format("xml").build()).get(5, TimeUnit.SECONDS);
        assertFalse(badFormat.isSuccess());
        assertInstanceOf(RuntimeException.class, badFormat.getError());

        SendResult tooLarge = client.sendText("x".repeat(65), SendOptions.defaultOptions()).get(5, TimeUnit.SECONDS);
        assertFalse(tooLarge.isSuccess());
        assertInstanceOf(IllegalArgumentException.class, tooLarge.getError());
        // Neither failed send counts toward messagesSent.
        assertEquals(0, client.getMetrics().getMessagesSent());

        client.disconnect().get(5, TimeUnit.SECONDS);
        // Once disconnected, a send fails with IllegalStateException; null options still yield a
        // SendResult.
        SendResult notConnected = client.sendText("x", null).get(5, TimeUnit.SECONDS);
        assertInstanceOf(IllegalStateException.class, notConnected.getError());
    }

    @Test
    void compressedSendComesBackAsTheSameObject() throws Exception {
        // With compression on, the raw echo of the topic message is an envelope marked
        // "compressed":true, yet the subscriber still gets the original map back.
        connect(DataConfig.builder().enableCompression(true));
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        BlockingQueue<Object> raw = new LinkedBlockingQueue<>();
        client.subscribe("t", Map.class, received::add);
        client.addEventListener(WebSocketEvent.MESSAGE, (AbstractWebSocketMessage m) -> raw.add(m.getPayload()));
        client.send(Map.of("k", "v"), SendOptions.builder().format("json").header("topic", "t").build()).get();
        assertEquals(Map.of("k", "v"), received.poll(5, TimeUnit.SECONDS));
        raw.poll(5, TimeUnit.SECONDS); // the subscribe message's echo
        assertTrue(((String) raw.poll(5, TimeUnit.SECONDS)).contains("\"compressed\":true"));
    }

    @Test
    void callersFrameHandlerEncodesAndDecodes() throws Exception {
        // The subscribe envelope and the topic message both go through encode, and both echoes go
        // through decode, so each count ends at 2.
        PrefixFrameHandler frameHandler = new PrefixFrameHandler();
        connect(DataConfig.builder().frameHandler(frameHandler));
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        client.subscribe("t", Map.class, received::add);
        client.send(Map.of("k", "v"), SendOptions.builder().format("json").header("topic", "t").build()).get();
        assertEquals(Map.of("k", "v"), received.poll(5, TimeUnit.SECONDS));
        assertEquals(2, frameHandler.encoded.get());
        assertEquals(2, frameHandler.decoded.get());
    }

    /**
     * A caller's frame handler: "F" and the frame as JSON, which the stub server only echoes.
     */
    static class PrefixFrameHandler implements ProtocolFrameHandler {
        /**
         * One Gson instance turns ProtocolFrame into JSON and back.
         */
        private final Gson gson = new Gson();
        /**
         * Count the calls so a test can check that every frame went through this handler.
         */
        final AtomicInteger encoded = new AtomicInteger();
        final AtomicInteger decoded = new AtomicInteger();

        public CompletableFuture<ByteBuffer> encode(ProtocolFrame frame) {
            encoded.incrementAndGet();
            // The frame's JSON is prefixed with "F". Because "F{...}" is not valid JSON, the echo
            // server returns it unchanged.
            return CompletableFuture.completedFuture(StandardCharsets.UTF_8.encode("F" + gson.toJson(frame)));
        }

        public CompletableFuture<ProtocolFrame> decode(ByteBuffer buffer) {
            decoded.incrementAndGet();
            // substring(1) drops the one-character prefix that encode adds; decode expects every
            // buffer to carry it.
            String json = StandardCharsets.UTF_8.decode(buffer).toString().substring(1);
            return CompletableFuture.completedFuture(gson.fromJson(json, ProtocolFrame.class));
        }
    }
}
