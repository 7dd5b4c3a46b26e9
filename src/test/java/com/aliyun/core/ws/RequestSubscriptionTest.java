/*
 * Exercises the client's request/response and topic-subscription features against a local echo
 * server that is started fresh before each test and stopped after it, once the client is closed. A
 * request gets its answer because the server turns an envelope whose messageType is "request" into
 * a "response" with the same id and payload. The Answer is therefore read from the echoed
 * Question's fields. The subscription test watches raw MESSAGE events next to the typed
 * deliveries, so it checks both the control envelopes the client sends and which topics reach the
 * handler.
 */
package com.aliyun.core.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.core.ws.data.DataConfig;
import com.aliyun.core.ws.data.JsonDataSerializer;
import com.aliyun.core.ws.event.WebSocketEvent;
import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.stub.EchoServer;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestSubscriptionTest {

    private EchoServer server;
    private WebSocketClientImpl client;

    /**
     * Sent as the request payload; only its text field is checked in the Answer, since the server
     * returns the payload unchanged.
     */
    static class Question {
        String text = "ping?";
        int attempt = 1;
    }

    /**
     * Filled by deserialising the echoed payload; it has no attempt field, so only text can be
     * compared.
     */
    static class Answer {
        String text;
    }

    @BeforeEach
    void start() throws Exception {
        server = EchoServer.startOnFreePort();
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.stop();
    }

    @Test
    void requestIsAnsweredIntoTheResponseType() throws Exception {
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + server.getPort()));
        client.connect().get(5, TimeUnit.SECONDS);
        // request sends the Question as a request envelope, and the server's "response" with the
        // same id completes this future.
        Answer answer = client.request(new Question(), Answer.class).get(5, TimeUnit.SECONDS);
        assertEquals("ping?", answer.text);
    }

    @Test
    void requestWithoutAnswerTimesOut() throws Exception {
        // PrefixFrameHandler puts "F" before each frame's JSON, so the server's JSON parse fails
        // and it echoes the frame untouched, still marked "request"; no response ever arrives for
        // the pending request.
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + server.getPort()),
                DataConfig.builder().serializer(new JsonDataSerializer())
                        .frameHandler(new WebSocketClientImplTest.PrefixFrameHandler()).build(),
                ReconnectConfig.builder().build(), IdleTimeoutConfig.defaultConfig());
        client.connect().get(5, TimeUnit.SECONDS);
        // With a 300 ms timeout the request future fails well within the 5 second wait, and get
        // wraps the TimeoutException in ExecutionException.
        RequestOptions options = RequestOptions.builder().timeout(Duration.ofMillis(300)).build();
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> client.request(new Question(), Answer.class, options).get(5, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, e.getCause());
    }

    @Test
    void subscriptionGetsItsTopicUntilCancelled() throws Exception {
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + server.getPort()));
        client.connect().get(5, TimeUnit.SECONDS);
        BlockingQueue<String> raw = new LinkedBlockingQueue<>();
        // Records every text payload, typed or not, so the control envelopes the client sends show
        // up through their echoes.
        client.addEventListener(WebSocketEvent.MESSAGE, (AbstractWebSocketMessage m) -> raw.add((String) m.getPayload()));
        BlockingQueue<Answer> received = new LinkedBlockingQueue<>();
        Subscription subscription = client.subscribe("news", Answer.class, received::add);
        // Subscribing sends a "subscribe" envelope first, so its echo is the first raw message.
        assertTrue(raw.poll(5, TimeUnit.SECONDS).contains("\"messageType\":\"subscribe\""));

        // The "sport" message is echoed but does not match "news", so the first Answer delivered
        // has to be "mine".
        client.send(Map.of("text", "other"), SendOptions.builder().format("json").header("topic", "sport").build());
        client.send(Map.of("text", "mine"), SendOptions.builder().format("json").header("topic", "news").build());
        assertEquals("mine", received.poll(5, TimeUnit.SECONDS).text);

        // Cancelling marks the subscription inactive at once and sends an "unsubscribe" envelope,
        // which comes back after the earlier echoes.
        subscription.cancel();
        assertFalse(subscription.isActive());
        client.send(Map.of("text", "late"), SendOptions.builder().format("json").header("topic", "news").build());
        // Raw echoes return in send order: other, mine, unsubscribe, late.
        raw.poll(5, TimeUnit.SECONDS); // the echo of "other"
        raw.poll(5, TimeUnit.SECONDS); // the echo of "mine"
        assertTrue(raw.poll(5, TimeUnit.SECONDS).contains("\"messageType\":\"unsubscribe\""));
        assertTrue(raw.poll(5, TimeUnit.SECONDS).contains("late"));
        // "late" came back on the news topic after the cancel, yet nothing reaches the handler
        // within 200 ms.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }
}
