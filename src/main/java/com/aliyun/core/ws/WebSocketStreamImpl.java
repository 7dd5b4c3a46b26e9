/*
 * Carries one logical stream over the client: send, complete and error wrap data in typed messages
 * tagged with the stream id, while receive takes each incoming message of this stream. receive
 * chains deserialization through the received future so items stay in order, onItem buffers them,
 * and drain hands them to the single subscriber under the lock as its demand allows. finish and
 * close end the stream, after which stopReceiving cancels the timeout and removes the stream from
 * the client's streams map. Every received message restarts the timeout.
 */
package com.aliyun.core.ws;

import com.aliyun.core.ws.message.IncomingMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Implementation of WebSocketStream over a {@link WebSocketClientImpl}.
 * <p>
 * Items, completion and error travel as typed messages of messageType "streamItem",
 * "streamComplete" and "streamError", tagged with the stream id in the "streamId" header. Received
 * items of the config's message type go to the one subscriber by its demand; at most bufferSize
 * wait, one more fails the stream, and so does no message for the config's timeout.
 */
public class WebSocketStreamImpl<T> implements WebSocketStream<T> {
    static final String STREAM_ID_HEADER = "streamId";
    private static final String ITEM = "streamItem";
    private static final String COMPLETE = "streamComplete";
    private static final String ERROR = "streamError";

    private final StreamConfig config;
    private final WebSocketClientImpl client;
    /**
     * Cleared by complete, error, close and finish; once false, sendMessage refuses to send.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final Deque<T> buffer = new ArrayDeque<>();
    /**
     * Guarded by the stream's monitor: demand counts items the subscriber may still get, draining
     * keeps drain from re-entering itself, signalled lets onComplete or onError go out at most
     * once, and failure holds the error to signal, null for a normal end.
     */
    private Subscriber<? super T> subscriber;
    private long demand;
    private boolean draining;
    /**
     * No more items are taken; the end is signalled once the buffer is drained.
     */
    private boolean terminated;
    private boolean signalled;
    private Throwable failure;
    private ScheduledFuture<?> timeoutTask;
    /**
     * Keeps received items in order while they are deserialized.
     */
    private CompletableFuture<Void> received = CompletableFuture.completedFuture(null);

    public WebSocketStreamImpl(StreamConfig config, WebSocketClientImpl client) {
        this.config = config;
        this.client = client;
        // The timeout starts at construction, so a stream that never receives a message fails
        // after the config's timeout.
        restartTimeout();
    }

    @Override
    public CompletableFuture<Void> send(T data) {
        return sendMessage(ITEM, data, client.dataConfig.getDefaultFormat());
    }

    @Override
    public CompletableFuture<Void> complete() {
        // active is cleared only after sendMessage has passed its own check, so this completion is
        // still sent while any later send fails.
        CompletableFuture<Void> sent = sendMessage(COMPLETE, "", "string");
        active.set(false);
        return sent;
    }

    @Override
    public CompletableFuture<Void> error(Throwable error) {
        // String.valueOf turns a null error message into the text null instead of failing.
        CompletableFuture<Void> sent = sendMessage(ERROR, String.valueOf(error.getMessage()), "string");
        active.set(false);
        return sent;
    }

    private CompletableFuture<Void> sendMessage(String messageType, Object data, String format) {
        if (!active.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Stream " + config.getStreamId() + " is not active"));
        }
        SendOptions options = SendOptions.builder().messageType(messageType).format(format)
                .header(STREAM_ID_HEADER, config.getStreamId()).build();
        // A send the client reports as unsuccessful completes the returned future exceptionally
        // with its error.
        return client.send(data, options).thenAccept(result -> {
            if (!result.isSuccess()) {
                throw new CompletionException(result.getError());
            }
        });
    }

    @Override
    public boolean isActive() {
        return active.get();
    }

    /**
     * Stops the stream: nothing more is sent, received or signalled.
     */
    @Override
    public void close() {
        active.set(false);
        synchronized (this) {
            terminated = true;
            // Setting signalled along with terminated keeps drain from sending onComplete or
            // onError, so a closed or cancelled stream ends silently.
            signalled = true;
            buffer.clear();
        }
        stopReceiving();
    }

    @Override
    public void subscribe(Subscriber<? super T> s) {
        Objects.requireNonNull(s, "subscriber");
        synchronized (this) {
            // A second subscriber gets a no-op subscription followed by onError, and the first
            // keeps the stream.
            if (subscriber != null) {
                s.onSubscribe(new Subscription() {
                    public void request(long n) {
                    }

                    public void cancel() {
                    }
                });
                s.onError(new IllegalStateException("Stream " + config.getStreamId() + " has a subscriber"));
                return;
            }
            subscriber = s;
        }
        s.onSubscribe(new Subscription() {
            public void request(long n) {
                if (n <= 0) {
                    // A non-positive request ends a still running stream with this error, which
                    // drain then signals.
                    finish(new IllegalArgumentException("Requested " + n + " items; the demand must be positive"));
                    return;
                }
                synchronized (WebSocketStreamImpl.this) {
                    // Demand adds up and saturates instead of overflowing; e.g. with demand 5,
                    // requesting Long.MAX_VALUE gives a negative sum, so demand becomes
                    // Long.MAX_VALUE.
                    demand = demand + n < 0 ? Long.MAX_VALUE : demand + n;
                }
                drain();
            }

            public void cancel() {
                close();
            }
        });
        // Draining right after onSubscribe delivers an end that happened before subscribing; items
        // still wait for demand.
        drain();
    }

    /**
     * Takes a message of this stream, in the order the client received them.
     */
    @SuppressWarnings("unchecked")
    void receive(IncomingMessage message) {
        // Any message of this stream restarts the timeout, even one of a type that is otherwise
        // ignored.
        restartTimeout();
        if (ITEM.equals(message.getMessageType())) {
            // Each item is chained behind the previous message's handling, so items reach onItem
            // in arrival order even if deserialization finishes out of order; a failure there ends
            // the stream with that error.
            received = received.thenCompose(v -> client.deserialize(message, (Class<T>) config.getMessageType()))
                    .thenAccept(this::onItem)
                    .exceptionally(error -> {
                        finish(error);
                        return null;
                    });
        } else if (COMPLETE.equals(message.getMessageType())) {
            // The completion waits until earlier items are buffered, and finish(null) keeps them,
            // so they are delivered before onComplete.
            received = received.thenRun(() -> finish(null));
        } else if (ERROR.equals(message.getMessageType())) {
            // The error message's payload is read as UTF-8 text and becomes the failure's message.
            String reason = new String(message.getPayload(), StandardCharsets.UTF_8);
            received = received.thenRun(() -> finish(new IllegalStateException("Stream failed: " + reason)));
        }
    }

    private synchronized void onItem(T item) {
        // Items arriving after the end are dropped.
        if (terminated) {
            return;
        }
        // A full buffer fails the stream instead of waiting; e.g. with bufferSize 2 and no demand,
        // the third undelivered item ends it with an error.
        if (buffer.size() >= config.getBufferSize()) {
            finish(new IllegalStateException("Stream buffer of " + config.getBufferSize() + " items is full"));
            return;
        }
        buffer.add(item);
        drain();
    }

    /**
     * Ends the stream: with an error at once, else once the buffered items are delivered.
     */
    private void finish(Throwable error) {
        synchronized (this) {
            // Only the first end counts; later completions, errors or timeouts are ignored.
            if (terminated) {
                return;
            }
            terminated = true;
            failure = error;
            // An error discards undelivered items so onError goes out at once, while a normal end
            // keeps them ahead of onComplete.
            if (error != null) {
                buffer.clear();
            }
        }
        active.set(false);
        stopReceiving();
        // With no subscriber yet, the end waits in place until subscribe drains it.
        drain();
    }

    private synchronized void drain() {
        // The flag matters because the monitor is re-entrant: if onNext calls request, the nested
        // drain returns at once and the outer loop picks up the new demand.
        if (subscriber == null || draining) {
            return;
        }
        draining = true;
        try {
            while (demand > 0 && !buffer.isEmpty() && !signalled) {
                demand--;
                subscriber.onNext(buffer.poll());
            }
            if (terminated && buffer.isEmpty() && !signalled) {
                signalled = true;
                if (failure != null) {
                    subscriber.onError(failure);
                } else {
                    subscriber.onComplete();
                }
            }
        } finally {
            draining = false;
        }
    }

    private synchronized void restartTimeout() {
        if (timeoutTask != null) {
            // The old timer is cancelled first, so at most one timeout is pending.
            timeoutTask.cancel(false);
        }
        if (!terminated) {
            // The timeout runs on the client's scheduler and ends the stream through finish with a
            // TimeoutException.
            timeoutTask = client.scheduler.schedule(() -> finish(new TimeoutException(
                    "No message on stream " + config.getStreamId() + " within " + config.getTimeout())),
                    config.getTimeout().toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Called once terminated, so restartTimeout only cancels the timeout.
     */
    private void stopReceiving() {
        restartTimeout();
        // Removing by key and value drops the entry only while it still maps to this stream, so
        // another stream under the same id stays.
        client.streams.remove(config.getStreamId(), this);
    }
}
