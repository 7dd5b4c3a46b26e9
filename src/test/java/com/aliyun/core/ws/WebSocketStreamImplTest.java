/*
 * Tests typed streams opened on a connected client. Items sent on a stream are echoed and
 * delivered in order to a Reactive Streams subscriber, and complete ends the stream. A stream that
 * receives nothing fails with a timeout. A fresh server and a connected client are set up before
 * each test and closed after it.
 */
package com.aliyun.core.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.aliyun.core.ws.stub.EchoServer;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

class WebSocketStreamImplTest {

    private EchoServer server;
    private WebSocketClientImpl client;

    static class Item {
        int n;

        Item(int n) {
            this.n = n;
        }
    }

    /**
     * Requests one item at a time and records what arrives.
     */
    static class OneByOne implements Subscriber<Item> {
        final BlockingQueue<Object> signals = new LinkedBlockingQueue<>();
        /**
         * Set in onSubscribe before any item arrives, and used in onNext to ask for the next one.
         */
        Subscription subscription;

        public void onSubscribe(Subscription s) {
            subscription = s;
            s.request(1);
        }

        public void onNext(Item item) {
            signals.add(item.n);
            // Asking for one more after each item keeps demand at one, so each item is requested
            // only after the previous one is consumed.
            subscription.request(1);
        }

        public void onError(Throwable t) {
            signals.add(t);
        }

        public void onComplete() {
            signals.add("complete");
        }
    }

    @BeforeEach
    void start() throws Exception {
        server = EchoServer.startOnFreePort();
        client = new WebSocketClientImpl(URI.create("ws://localhost:" + server.getPort()));
        client.connect().get(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.stop();
    }

    @Test
    void streamDeliversItsItemsInOrderThenCompletes() throws Exception {
        WebSocketStream<Item> stream = client.openStream(
                StreamConfig.builder().streamId("s1").messageType(Item.class).build());
        OneByOne subscriber = new OneByOne();
        stream.subscribe(subscriber);
        for (int n = 1; n <= 3; n++) {
            // Each Item goes out on stream "s1" and comes back as its echo, so the subscriber sees
            // n values 1, 2 and 3.
            stream.send(new Item(n));
        }
        // Once complete's future finishes the stream is inactive, and onComplete follows the three
        // items.
        stream.complete().get(5, TimeUnit.SECONDS);
        assertFalse(stream.isActive());
        for (Object expected : new Object[] {1, 2, 3, "complete"}) {
            assertEquals(expected, subscriber.signals.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void streamWithoutMessagesFailsAfterItsTimeout() throws Exception {
        WebSocketStream<Item> stream = client.openStream(StreamConfig.builder().streamId("s2").messageType(Item.class)
                .timeout(Duration.ofMillis(200)).build());
        OneByOne subscriber = new OneByOne();
        stream.subscribe(subscriber);
        assertInstanceOf(TimeoutException.class, subscriber.signals.poll(5, TimeUnit.SECONDS));
        assertFalse(stream.isActive());
    }
}
