/*
 * JUnit tests of the client's reconnect and idle-timeout behaviour, mostly against an EchoServer
 * stub: a connection the server drops comes back by itself, reconnecting to a port with no
 * listener gives up after the configured attempts, reconnectDelay follows each strategy up to the
 * maximum, and an idle connection is closed and reopened by the next send. Tests build their
 * client through the client helper so stop can close it, and events are collected in blocking
 * queues so assertions can wait for them.
 */
package com.aliyun.core.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.core.ws.ReconnectConfig.ReconnectStrategy;
import com.aliyun.core.ws.data.DataConfig;
import com.aliyun.core.ws.data.JsonDataSerializer;
import com.aliyun.core.ws.event.WebSocketEvent;
import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.message.CloseFrame;
import com.aliyun.core.ws.stub.EchoServer;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReconnectIdleTest {

    private EchoServer server;
    private WebSocketClientImpl client;

    @AfterEach
    void stop() throws Exception {
        // Either field may be null, since some tests start no server or no client; the client is
        // closed first.
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    private WebSocketClientImpl client(int port, ReconnectConfig reconnect, IdleTimeoutConfig idle) {
        // Stored in the field so stop closes it even when an assertion fails; JSON serialization
        // is used throughout.
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + port),
                DataConfig.builder().serializer(new JsonDataSerializer()).build(), reconnect, idle);
        return client;
    }

    @Test
    void droppedConnectionReconnectsByItself() throws Exception {
        server = EchoServer.startOnFreePort();
        // The idle timeout is off, so only the server's drop can close the session.
        client(server.getPort(), ReconnectConfig.builder().initialDelay(Duration.ofMillis(20)).build(),
                IdleTimeoutConfig.builder().enableIdleTimeout(false).build());
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        client.addEventListener(WebSocketEvent.CONNECTED, events::add);
        client.addEventListener(WebSocketEvent.DISCONNECTED, events::add);
        client.connect().get(5, TimeUnit.SECONDS);
        assertInstanceOf(SessionInfo.class, events.poll(5, TimeUnit.SECONDS));

        // The server closes every connection with status 1001; the test then expects a
        // DISCONNECTED event with that code, followed by a CONNECTED one without another call to
        // connect.
        server.getConnections().forEach(connection -> connection.close(1001, "going away"));
        assertEquals(1001, ((CloseFrame) events.poll(5, TimeUnit.SECONDS)).getCode());
        assertInstanceOf(SessionInfo.class, events.poll(5, TimeUnit.SECONDS));
        assertTrue(client.isConnected());
        // Sending works again over the new connection.
        assertTrue(client.sendText("again", SendOptions.defaultOptions()).get(5, TimeUnit.SECONDS).isSuccess());
    }

    @Test
    void reconnectFailsAfterMaxRetryAttempts() throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a local port where nothing listens,
        // so every connection attempt fails.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        client(port, ReconnectConfig.builder().maxRetryAttempts(3).initialDelay(Duration.ofMillis(10))
                .strategy(ReconnectStrategy.FIXED_DELAY).build(), IdleTimeoutConfig.defaultConfig());
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        client.setErrorHandler(errors::add);
        // The reconnect future must fail with a message naming the 3 attempts, the same Throwable
        // must reach the error handler, and the client must end DISCONNECTED.
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.reconnect().get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause().getMessage().contains("after 3 attempts"), e.getCause().getMessage());
        assertEquals(e.getCause(), errors.poll(1, TimeUnit.SECONDS));
        assertEquals(ConnectionState.DISCONNECTED, client.getConnectionState());
    }

    @Test
    void delayFollowsTheStrategyUpToMaxDelay() {
        // With initial delay 100 ms, maximum 500 ms and multiplier 3, the expected delays are:
        // fixed stays 100 ms even at attempt 4; linear gives 100 ms at attempt 0, 300 ms at
        // attempt 2 and the 500 ms cap by attempt 9; exponential gives 100 ms, 300 ms and then the
        // 500 ms cap.
        Function<ReconnectStrategy, ReconnectConfig> config = strategy -> ReconnectConfig.builder()
                .initialDelay(Duration.ofMillis(100)).maxDelay(Duration.ofMillis(500)).backoffMultiplier(3)
                .strategy(strategy).build();
        ReconnectConfig fixed = config.apply(ReconnectStrategy.FIXED_DELAY);
        assertEquals(Duration.ofMillis(100), WebSocketClientImpl.reconnectDelay(fixed, 4));
        ReconnectConfig linear = config.apply(ReconnectStrategy.LINEAR_BACKOFF);
        assertEquals(Duration.ofMillis(100), WebSocketClientImpl.reconnectDelay(linear, 0));
        assertEquals(Duration.ofMillis(300), WebSocketClientImpl.reconnectDelay(linear, 2));
        assertEquals(Duration.ofMillis(500), WebSocketClientImpl.reconnectDelay(linear, 9));
        ReconnectConfig exponential = config.apply(ReconnectStrategy.EXPONENTIAL_BACKOFF);
        assertEquals(Duration.ofMillis(100), WebSocketClientImpl.reconnectDelay(exponential, 0));
        assertEquals(Duration.ofMillis(300), WebSocketClientImpl.reconnectDelay(exponential, 1));
        assertEquals(Duration.ofMillis(500), WebSocketClientImpl.reconnectDelay(exponential, 2));
    }

    @Test
    void idleConnectionClosesAndNextSendReconnects() throws Exception {
        server = EchoServer.startOnFreePort();
        client(server.getPort(), ReconnectConfig.builder().initialDelay(Duration.ofMillis(10)).build(),
                IdleTimeoutConfig.builder().idleTimeout(Duration.ofMillis(300))
                        .lastActivityCheckInterval(Duration.ofMillis(50)).build());
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        client.addEventListener(WebSocketEvent.DISCONNECTED, events::add);
        client.addEventListener(WebSocketEvent.MESSAGE, (AbstractWebSocketMessage m) -> events.add(m.getPayload()));
        client.connect().get(5, TimeUnit.SECONDS);

        // The first event is the idle close; the next 100 ms bring no message or further close,
        // and the client stays DISCONNECTED instead of reconnecting on its own.
        assertInstanceOf(CloseFrame.class, events.poll(5, TimeUnit.SECONDS));
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        assertEquals(ConnectionState.DISCONNECTED, client.getConnectionState());

        // The send reconnects first, and the echo server returns the text as a MESSAGE event.
        assertTrue(client.sendText("after idle", SendOptions.defaultOptions()).get(5, TimeUnit.SECONDS).isSuccess());
        assertEquals("after idle", events.poll(5, TimeUnit.SECONDS));
    }
}
