/*
 * Turns application objects into WebSocket frames and back, over one session at a time that
 * reports its events to this same object. Outgoing data runs from send, request or subscribe
 * through whenConnected, then sendTyped (serialize, maybe compress, encode), then inOrder, which
 * chains each frame after the previous one before transmit hands it to the session. Incoming
 * frames enter handleRawMessage, are decoded in arrival order and routed by handleMessage to
 * pending requests, subscriptions and streams. The state, the current session and closeRequested
 * are shared by caller methods, session callbacks and the scheduler thread, and concurrent
 * reconnects share one future.
 */
package com.aliyun.core.ws;

import com.aliyun.core.ws.data.DataConfig;
import com.aliyun.core.ws.data.GzipDataCompressor;
import com.aliyun.core.ws.data.JsonDataSerializer;
import com.aliyun.core.ws.event.EventHandler;
import com.aliyun.core.ws.event.WebSocketEvent;
import com.aliyun.core.ws.message.AbstractWebSocketMessage;
import com.aliyun.core.ws.message.CloseFrame;
import com.aliyun.core.ws.message.IncomingMessage;
import com.aliyun.core.ws.message.MessageHandler;
import com.aliyun.core.ws.message.MessageType;
import com.aliyun.core.ws.message.SubscribeMessage;
import com.google.gson.Gson;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * WebSocket client that runs every connection through a {@link WebSocketSessionImpl}, of which it
 * is the handler.
 * <p>
 * Typed messages (send, request, subscribe, streams) travel as one envelope,
 * {@code {"messageId","messageType","headers","format","compressed","payload"}}, as JSON text, or as
 * a binary frame in binary mode; the payload is the serialized data as text, Base64 when compressed
 * or binary. When the {@link DataConfig} has a frame handler, it encodes the same fields as a
 * {@link ProtocolFrame} into a binary frame, and decodes received binary frames.
 */
public class WebSocketClientImpl implements WebSocketClient, WebSocketHandler {

    /**
     * One instance serves both directions: encode writes envelopes with it and parseEnvelope reads
     * them.
     */
    private static final Gson GSON = new Gson();

    private final URI uri;
    /**
     * Package-private, unlike the other settings, so other classes in this package can read it.
     */
    final DataConfig dataConfig;
    private final ReconnectConfig reconnectConfig;
    private final IdleTimeoutConfig idleTimeoutConfig;
    /**
     * Runs request and stream timeouts and the idle check; its thread is a daemon.
     */
    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "websocket-client-scheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * Each event maps to a CopyOnWriteArrayList, so fire can iterate while handlers are added or
     * removed from other threads.
     */
    private final Map<WebSocketEvent, List<EventHandler<?>>> listeners = new ConcurrentHashMap<>();
    /**
     * Keyed by request message id; whichever of response, timeout, send failure or close removes
     * an entry first is the one that completes its future.
     */
    private final Map<String, PendingRequest<?>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Keyed by subscription id, which is also the id of its subscribe message; cancelled entries
     * are pruned each time handleMessage runs.
     */
    private final Map<String, SubscriptionImpl<?>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Keyed by the stream id that incoming messages carry in the STREAM_ID_HEADER header.
     */
    final Map<String, WebSocketStreamImpl<?>> streams = new ConcurrentHashMap<>();
    private volatile Consumer<Throwable> errorHandler;
    private volatile Consumer<CloseFrame> closeHandler;

    /**
     * Replaced on every open; session callbacks are matched against it by isCurrent, so closes and
     * errors of an older session do not change this client's state.
     */
    private volatile WebSocketSessionImpl session;
    /**
     * Written from caller threads, session callbacks and the scheduler; volatile so each of them
     * reads the latest value.
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Set by disconnect and close (the caller's, or the idle check's), so the close that follows
     * does not reconnect.
     */
    private volatile boolean closeRequested;
    /**
     * Read and written only inside the synchronized reconnect, so two callers cannot start
     * separate reconnects.
     */
    private CompletableFuture<HandshakeResult> reconnecting;
    /**
     * The last typed or plain send, so frames leave in the order they were sent.
     */
    private CompletableFuture<?> lastTransmit = CompletableFuture.completedFuture(null);
    /**
     * The last received message's decoding, so typed messages are handled in the order they came;
     * the session calls handleRawMessage for one message at a time.
     */
    private CompletableFuture<?> lastReceive = CompletableFuture.completedFuture(null);

    /**
     * Atomic because send completions and session callbacks update them from different threads;
     * nothing here resets them, so they keep counting across reconnects.
     */
    private final AtomicLong messagesSent = new AtomicLong();
    private final AtomicLong messagesReceived = new AtomicLong();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    /**
     * Reset on each successful connect and used for the uptime in getHealth.
     */
    private volatile Instant connectedAt;
    private volatile Instant lastReceived;
    /**
     * Starts at construction so the first idle check has a baseline; both transmitted and received
     * frames move it forward.
     */
    private volatile Instant lastActivity = Instant.now();

    /**
     * A client with JSON serialization, gzip compression, the default reconnect and idle timeout.
     */
    public WebSocketClientImpl(URI uri) {
        // The DataConfig is built with only a serializer and a compressor set.
        this(uri, DataConfig.builder().serializer(new JsonDataSerializer()).compressor(new GzipDataCompressor()).build(),
                ReconnectConfig.builder().build(), IdleTimeoutConfig.defaultConfig());
    }

    public WebSocketClientImpl(URI uri, DataConfig dataConfig, ReconnectConfig reconnectConfig,
            IdleTimeoutConfig idleTimeoutConfig) {
        this.uri = uri;
        this.dataConfig = dataConfig;
        this.reconnectConfig = reconnectConfig;
        this.idleTimeoutConfig = idleTimeoutConfig;
        // The idle check only exists when enabled; the first run comes after one interval, e.g.
        // 30000 ms gives checks at 30 s, 60 s, 90 s, until close stops the scheduler.
        if (idleTimeoutConfig.isEnableIdleTimeout()) {
            long interval = idleTimeoutConfig.getLastActivityCheckInterval().toMillis();
            scheduler.scheduleAtFixedRate(this::closeIfIdle, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public CompletableFuture<HandshakeResult> connect() {
        // Cleared so that an unexpected close after this connect can reconnect again, even after
        // an earlier disconnect set it.
        closeRequested = false;
        state = ConnectionState.CONNECTING;
        // Success is not handled here: the state becomes CONNECTED in afterConnectionEstablished
        // when the session reports the handshake.
        return open().whenComplete((result, error) -> {
            if (error != null) {
                state = ConnectionState.DISCONNECTED;
            }
        });
    }

    /**
     * Opens a new session; a URI whose scheme is not ws or wss fails.
     */
    private CompletableFuture<HandshakeResult> open() {
        String scheme = uri.getScheme();
        // Compared case-insensitively, so WSS also passes; a URI without a scheme gives null,
        // which matches neither and fails.
        if (!ProtocolType.WS.equalsIgnoreCase(scheme) && !ProtocolType.WSS.equalsIgnoreCase(scheme)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported scheme: " + scheme));
        }
        SessionInfo info = SessionInfo.builder().sessionId(UUID.randomUUID().toString()).uri(uri).path(uri.getPath())
                .build();
        WebSocketSessionImpl newSession = new WebSocketSessionImpl(info, this);
        // Assigned before the handshake so callbacks arriving during connect already pass
        // isCurrent.
        session = newSession;
        return newSession.connect().thenApply(response -> new HandshakeResult(newSession.getSessionInfo(), response));
    }

    @Override
    public CompletableFuture<Void> disconnect() {
        // Set before the close starts, so afterConnectionClosed sees it and does not reconnect.
        closeRequested = true;
        WebSocketSessionImpl current = session;
        // With no open session there is nothing to close, and the call succeeds at once.
        if (current == null || !current.isOpen()) {
            state = ConnectionState.DISCONNECTED;
            return CompletableFuture.completedFuture(null);
        }
        state = ConnectionState.DISCONNECTING;
        // DISCONNECTED is set whether the close succeeds or fails.
        return current.close().whenComplete((v, error) -> state = ConnectionState.DISCONNECTED);
    }

    /**
     * Disconnects, fails the pending requests and stops the client's own thread.
     */
    @Override
    public void close() {
        // A failed disconnect is ignored so the pending requests are still failed and the
        // scheduler still stops; join blocks the caller until the close finishes.
        disconnect().exceptionally(error -> null).join();
        pendingRequests.values().forEach(p -> p.getFuture().completeExceptionally(
                new IllegalStateException("Client closed")));
        pendingRequests.clear();
        // A request after this gets a RejectedExecutionException from schedule, because the
        // scheduler no longer accepts tasks.
        scheduler.shutdownNow();
    }

    /**
     * Closes any open session, then tries to connect up to maxRetryAttempts times, waiting before
     * each attempt the delay of the configured strategy. A reconnect already running is shared.
     */
    @Override
    public synchronized CompletableFuture<HandshakeResult> reconnect() {
        if (reconnecting != null && !reconnecting.isDone()) {
            return reconnecting;
        }
        closeRequested = false;
        state = ConnectionState.RECONNECTING;
        WebSocketSessionImpl old = session;
        session = null;
        // The session is cleared before the old one closes, so its afterConnectionClosed fails
        // isCurrent and cannot start a second reconnect; a failed close is ignored.
        CompletableFuture<Void> closing = old != null && old.isOpen()
                ? old.close().exceptionally(error -> null)
                : CompletableFuture.completedFuture(null);
        reconnecting = closing.thenCompose(v -> attemptReconnect(0, null));
        return reconnecting;
    }

    private CompletableFuture<HandshakeResult> attemptReconnect(int attempt, Throwable lastError) {
        // A disconnect during the retries ends them here. Example: maxRetryAttempts 3 tries
        // attempts 0, 1 and 2, and the call with attempt 3 fails with "after 3 attempts" and the
        // last error as cause; 0 fails at once with a null cause.
        if (closeRequested || attempt >= reconnectConfig.getMaxRetryAttempts()) {
            state = ConnectionState.DISCONNECTED;
            IllegalStateException error = new IllegalStateException(
                    "Reconnect failed after " + attempt + " attempts", lastError);
            fireError(error);
            return CompletableFuture.failedFuture(error);
        }
        long delay = reconnectDelay(reconnectConfig, attempt).toMillis();
        // open runs after the delay on the common pool; its own future is unwrapped, a failure
        // becomes the next attempt's future, and the last thenCompose flattens that, so retries
        // chain through futures rather than the stack.
        return CompletableFuture.supplyAsync(this::open, CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS))
                .thenCompose(connecting -> connecting)
                .handle((result, error) -> error == null
                        ? CompletableFuture.completedFuture(result)
                        : attemptReconnect(attempt + 1, error))
                .thenCompose(next -> next);
    }

    /**
     * The wait before reconnect attempt {@code attempt} (0, 1, ...): FIXED_DELAY and CUSTOM the
     * initial delay, LINEAR_BACKOFF initialDelay×(attempt+1), EXPONENTIAL_BACKOFF
     * initialDelay×multiplier^attempt; all capped at maxDelay.
     */
    static Duration reconnectDelay(ReconnectConfig config, int attempt) {
        // Example with initialDelay 1000 ms, multiplier 2.0, maxDelay 10000 ms: EXPONENTIAL gives
        // 1000, 2000, 4000, 8000, then 16000 capped to 10000; LINEAR at attempt 2 gives 3000.
        double initial = config.getInitialDelay().toMillis();
        double delay;
        switch (config.getStrategy()) {
            case LINEAR_BACKOFF:
                delay = initial * (attempt + 1);
                break;
            case EXPONENTIAL_BACKOFF:
                delay = initial * Math.pow(config.getBackoffMultiplier(), attempt);
                break;
            default:
                delay = initial;
        }
        // The long cast drops any fraction of a millisecond.
        return Duration.ofMillis((long) Math.min(delay, config.getMaxDelay().toMillis()));
    }

    private void closeIfIdle() {
        // Example: idleTimeout 60 s and last activity 60 s ago is idle, since equality counts;
        // disconnect sets closeRequested, so an idle close does not reconnect.
        if (isConnected()
                && Duration.between(lastActivity, Instant.now()).compareTo(idleTimeoutConfig.getIdleTimeout()) >= 0) {
            disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    @Override
    public <T> CompletableFuture<SendResult> send(T message) {
        // Every other option takes the builder's defaults.
        return send(message, SendOptions.builder().format(dataConfig.getDefaultFormat()).build());
    }

    @Override
    public <T> CompletableFuture<SendResult> send(T message, SendOptions sendOptions) {
        return sendTyped(message, messageId(sendOptions), sendOptions.getMessageType(), sendOptions.getHeaders(),
                sendOptions.getFormat(), sendOptions.isCompressed());
    }

    @Override
    public CompletableFuture<SendResult> sendBinary(ByteBuffer data, SendOptions sendOptions) {
        // No serialization here; only the message id is read from the options, and the frame still
        // queues through inOrder behind earlier typed sends.
        return whenConnected(messageId(sendOptions), () -> inOrder(CompletableFuture.completedFuture(data)));
    }

    @Override
    public CompletableFuture<SendResult> sendText(String text, SendOptions sendOptions) {
        return whenConnected(messageId(sendOptions), () -> inOrder(CompletableFuture.completedFuture(text)));
    }

    private static String messageId(SendOptions options) {
        // Null options or a null id give a fresh random UUID.
        return options != null && options.getMessageId() != null ? options.getMessageId()
                : UUID.randomUUID().toString();
    }

    /**
     * Serializes (within serializationTimeout), compresses when asked or when enableCompression and
     * the compressor's ratio is at most compressionThreshold, encodes and sends a typed message.
     */
    private CompletableFuture<SendResult> sendTyped(Object data, String messageId, String messageType,
            Map<String, String> headers, String format, boolean compress) {
        return whenConnected(messageId, () -> {
            // && binds tighter than ||, so this reads: asked for, or (enabled, compressor present,
            // ratio at most threshold); e.g. ratio 0.6 with threshold 0.8 compresses every typed
            // message.
            boolean compressed = compress || dataConfig.isEnableCompression() && dataConfig.getCompressor() != null
                    && dataConfig.getCompressor().getCompressionRatio() <= dataConfig.getCompressionThreshold();
            // The timeout covers only serialization; compression and encoding are not timed.
            CompletableFuture<Object> frame = dataConfig.getSerializer().serialize(data, format)
                    .orTimeout(dataConfig.getSerializationTimeout().toMillis(), TimeUnit.MILLISECONDS)
                    .thenCompose(bytes -> compressed ? dataConfig.getCompressor().compress(bytes)
                            : CompletableFuture.completedFuture(bytes))
                    .thenCompose(payload -> encode(new ProtocolFrame(messageId, messageType, headers, format,
                            compressed, WebSocketSessionImpl.bytes(payload))));
            // The frame is queued before it is even serialized, so sending order follows call
            // order, not which serialization finishes first.
            return inOrder(frame);
        });
    }

    /**
     * Sends once connected: when not connected, reconnects first if enableAutoReconnectOnSend, else
     * fails. The result carries the message id, or the error.
     */
    private CompletableFuture<SendResult> whenConnected(String messageId, Supplier<CompletableFuture<Void>> send) {
        CompletableFuture<?> ready;
        if (isConnected()) {
            ready = CompletableFuture.completedFuture(null);
        } else if (idleTimeoutConfig.isEnableAutoReconnectOnSend()) {
            // Shares a reconnect already running rather than starting another.
            ready = reconnect();
        } else {
            ready = CompletableFuture.failedFuture(new IllegalStateException("Client is not connected"));
        }
        // The returned future completes normally even on failure; the error, unwrapped from
        // CompletionException, travels in the SendResult and is counted.
        return ready.thenCompose(v -> send.get()).handle((v, error) -> {
            if (error == null) {
                return SendResult.success(messageId);
            }
            errorCount.incrementAndGet();
            return SendResult.failure(messageId,
                    error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
        });
    }

    private CompletableFuture<Object> encode(ProtocolFrame frame) {
        if (dataConfig.getFrameHandler() != null) {
            // The handler's ByteBuffer is widened to Object so transmit sends it as a binary
            // frame.
            return dataConfig.getFrameHandler().encode(frame).thenApply(buffer -> buffer);
        }
        Envelope envelope = new Envelope();
        envelope.messageId = frame.getMessageId();
        envelope.messageType = frame.getMessageType();
        envelope.headers = frame.getHeaders();
        envelope.format = frame.getFormat();
        envelope.compressed = frame.isCompressed();
        // Example: format "json" uncompressed embeds the serialized text as a JSON string;
        // compressed or format "binary" embeds Base64, as raw bytes may not be valid UTF-8.
        envelope.payload = isBase64(frame.isCompressed(), frame.getFormat())
                ? Base64.getEncoder().encodeToString(frame.getPayload())
                : new String(frame.getPayload(), StandardCharsets.UTF_8);
        String json = GSON.toJson(envelope);
        // Binary mode sends the same JSON, only as UTF-8 bytes in a binary frame.
        return CompletableFuture.completedFuture(
                dataConfig.isEnableBinaryMode() ? ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)) : json);
    }

    private static boolean isBase64(boolean compressed, String format) {
        return compressed || "binary".equals(format);
    }

    /**
     * Sends the frame (a String as text, a ByteBuffer as binary) after the previous one.
     */
    private synchronized CompletableFuture<Void> inOrder(CompletableFuture<Object> frame) {
        // handle drops the previous send's failure so one failed frame does not block the rest;
        // synchronized so two callers never both chain off the same lastTransmit.
        CompletableFuture<Void> next = lastTransmit.handle((v, error) -> null)
                .thenCompose(v -> frame)
                .thenCompose(this::transmit);
        lastTransmit = next;
        return next;
    }

    private CompletableFuture<Void> transmit(Object frame) {
        boolean text = frame instanceof String;
        // Text is measured in UTF-8 bytes, not chars, e.g. "é" counts 2; a buffer counts its
        // remaining bytes.
        int size = text ? ((String) frame).getBytes(StandardCharsets.UTF_8).length : ((ByteBuffer) frame).remaining();
        // An oversize frame fails before the session is touched and counts nothing as sent.
        if (size > dataConfig.getMaxFrameSize()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Frame of " + size + " bytes exceeds maxFrameSize " + dataConfig.getMaxFrameSize()));
        }
        // Read at transmit time, so a frame queued before a reconnect goes out on the new session.
        WebSocketSessionImpl current = session;
        if (current == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Client is not connected"));
        }
        // Counters and lastActivity change only after the session finishes the send.
        return (text ? current.sendText((String) frame) : current.sendBinary((ByteBuffer) frame)).thenRun(() -> {
            messagesSent.incrementAndGet();
            bytesSent.addAndGet(size);
            lastActivity = Instant.now();
        });
    }

    @Override
    public <TRequest, TResponse> CompletableFuture<TResponse> request(TRequest request, Class<TResponse> responseType,
            RequestOptions options) {
        // The response must carry this same id with messageType "response" for handleMessage to
        // match it.
        String messageId = UUID.randomUUID().toString();
        CompletableFuture<TResponse> future = new CompletableFuture<>();
        // The task completes the future only if it removes the entry itself, so a response that
        // already arrived is not overridden.
        ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> {
            if (pendingRequests.remove(messageId) != null) {
                future.completeExceptionally(new TimeoutException(
                        "No response to request " + messageId + " within " + options.getTimeout()));
            }
        }, options.getTimeout().toMillis(), TimeUnit.MILLISECONDS);
        pendingRequests.put(messageId, new PendingRequest<>(future, responseType, timeoutTask));
        sendTyped(request, messageId, "request", options.getHeaders(), options.getFormat(), options.isCompressed())
                .thenAccept(result -> {
                    // The same removal check keeps a send failure from racing the timeout or a
                    // response.
                    if (!result.isSuccess() && pendingRequests.remove(messageId) != null) {
                        timeoutTask.cancel(false);
                        future.completeExceptionally(result.getError());
                    }
                });
        return future;
    }

    @Override
    public <TRequest, TResponse> CompletableFuture<TResponse> request(TRequest request, Class<TResponse> responseType) {
        return request(request, responseType, RequestOptions.defaultOptions());
    }

    /**
     * Subscribes to a topic: sends a {@link SubscribeMessage} as messageType "subscribe"; received
     * typed messages whose "topic" header is this topic go to the handler until it is cancelled.
     */
    public <T> Subscription subscribe(String topic, Class<T> messageType, MessageHandler<T> handler) {
        // One id serves as subscription key, SubscribeMessage id and subscribe message id, so the
        // server can refer back to it.
        String id = UUID.randomUUID().toString();
        SubscriptionImpl<T> subscription = new SubscriptionImpl<>(id, topic, messageType, handler, this);
        subscriptions.put(id, subscription);
        // The send result is not awaited: the subscription is returned and registered even if the
        // subscribe message fails.
        send(new SubscribeMessage(topic, id),
                SendOptions.builder().messageId(id).messageType("subscribe").format("json").build());
        return subscription;
    }

    /**
     * Opens a stream whose items travel as typed messages tagged with the config's stream id.
     */
    public <T> WebSocketStream<T> openStream(StreamConfig config) {
        WebSocketStreamImpl<T> stream = new WebSocketStreamImpl<>(config, this);
        // A second stream with the same id replaces the first in the map.
        streams.put(config.getStreamId(), stream);
        return stream;
    }

    @Override
    public <T> void addEventListener(WebSocketEvent event, EventHandler<T> handler) {
        // computeIfAbsent is atomic per key here, so concurrent first registrations share one
        // list.
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @Override
    public <T> void removeEventListener(WebSocketEvent event, EventHandler<T> handler) {
        List<EventHandler<?>> handlers = listeners.get(event);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }

    @SuppressWarnings("unchecked")
    private void fire(WebSocketEvent event, Object data) {
        // Handlers run synchronously on the firing thread, in registration order; an exception
        // from one propagates and the later ones are not called.
        for (EventHandler<?> handler : listeners.getOrDefault(event, List.of())) {
            ((EventHandler<Object>) handler).handle(data);
        }
    }

    @Override
    public void setErrorHandler(Consumer<Throwable> handler) {
        this.errorHandler = handler;
    }

    @Override
    public void setCloseHandler(Consumer<CloseFrame> handler) {
        this.closeHandler = handler;
    }

    @Override
    public WebSocketMetrics getMetrics() {
        return new WebSocketMetrics(messagesSent.get(), messagesReceived.get(), bytesSent.get(), bytesReceived.get(),
                errorCount.get());
    }

    @Override
    public WebSocketHealth getHealth() {
        // Example: 2 errors over 8 sent and 2 received gives 0.2; errors are not bounded by
        // messages, so the rate can exceed 1.
        long messages = messagesSent.get() + messagesReceived.get();
        Instant since = connectedAt;
        return WebSocketHealth.builder()
                .isHealthy(isConnected())
                .lastHeartbeat(lastReceived)
                .connectionUptime(isConnected() && since != null ? Duration.between(since, Instant.now()) : Duration.ZERO)
                .errorRate(messages == 0 ? 0 : (double) errorCount.get() / messages)
                .status(state.name())
                .build();
    }

    // WebSocketHandler: the session reports here.

    @Override
    public void afterConnectionEstablished(SessionInfo info) {
        // This callback, not connect, makes the client CONNECTED and resets the uptime and idle
        // baseline.
        state = ConnectionState.CONNECTED;
        connectedAt = Instant.now();
        lastActivity = connectedAt;
        fire(WebSocketEvent.CONNECTED, info);
    }

    /**
     * Counts the message and fires MESSAGE for text and binary; a typed envelope among them goes on
     * to {@link #handleMessage}.
     */
    @Override
    public void handleRawMessage(SessionInfo info, AbstractWebSocketMessage message) {
        lastReceived = Instant.now();
        lastActivity = lastReceived;
        // Any other message type only refreshes the timestamps, without counting or events.
        if (message.getMessageType() != MessageType.TEXT && message.getMessageType() != MessageType.BINARY) {
            return;
        }
        messagesReceived.incrementAndGet();
        bytesReceived.addAndGet(message.getBytes().remaining());
        fire(WebSocketEvent.MESSAGE, message);
        // Each decode starts after the previous one's handling, and exceptionally keeps the chain
        // alive after a failure so later messages still run.
        lastReceive = lastReceive.thenCompose(v -> decode(message)).thenAccept(incoming -> {
            if (incoming != null) {
                handleMessage(info, incoming);
            }
        }).exceptionally(error -> {
            // Goes through handleError, which only reconnects when the session itself is in ERROR
            // state.
            handleError(info, error);
            return null;
        });
    }

    /**
     * Decodes a typed message: through the frame handler for binary frames when one is set, else
     * from the JSON envelope; completes with null for anything else.
     */
    private CompletableFuture<IncomingMessage> decode(AbstractWebSocketMessage message) {
        CompletableFuture<ProtocolFrame> decoded;
        // Text frames take the envelope path even when a frame handler is set.
        if (dataConfig.getFrameHandler() != null && message.getMessageType() == MessageType.BINARY) {
            // A binary frame the handler cannot decode becomes null, so it stays a plain MESSAGE
            // instead of an error.
            decoded = dataConfig.getFrameHandler().decode(message.getBytes()).exceptionally(notAFrame -> null);
        } else {
            decoded = CompletableFuture.completedFuture(parseEnvelope(message));
        }
        return decoded.thenCompose(frame -> {
            if (frame == null) {
                return CompletableFuture.completedFuture(null);
            }
            ByteBuffer payload = ByteBuffer.wrap(frame.getPayload());
            return (frame.isCompressed() ? dataConfig.getCompressor().decompress(payload)
                    : CompletableFuture.completedFuture(payload))
                    .thenApply(bytes -> new IncomingMessage(frame.getMessageId(), frame.getMessageType(),
                            frame.getHeaders(), WebSocketSessionImpl.bytes(bytes), frame.getFormat()));
        });
    }

    private static ProtocolFrame parseEnvelope(AbstractWebSocketMessage message) {
        try {
            // Invalid JSON throws and is caught below, so ordinary text messages are simply not
            // typed.
            Envelope envelope = GSON.fromJson(StandardCharsets.UTF_8.decode(message.getBytes()).toString(),
                    Envelope.class);
            // Headers and format may be missing; id, type and payload may not.
            if (envelope == null || envelope.messageId == null || envelope.messageType == null
                    || envelope.payload == null) {
                return null;
            }
            // Bad Base64 throws IllegalArgumentException, caught below as not an envelope.
            byte[] payload = isBase64(envelope.compressed, envelope.format)
                    ? Base64.getDecoder().decode(envelope.payload)
                    : envelope.payload.getBytes(StandardCharsets.UTF_8);
            return new ProtocolFrame(envelope.messageId, envelope.messageType, envelope.headers, envelope.format,
                    envelope.compressed, payload);
        } catch (RuntimeException notAnEnvelope) {
            return null;
        }
    }

    /**
     * Hands a typed message on: a response to its pending request, a message on a subscribed topic
     * to the subscription, a stream's message to its stream.
     */
    @Override
    public void handleMessage(SessionInfo info, IncomingMessage message) {
        // A response whose request already timed out finds nothing; it is not dropped but still
        // goes through topic and stream routing below.
        if ("response".equals(message.getMessageType())) {
            PendingRequest<?> pending = pendingRequests.remove(message.getMessageId());
            if (pending != null) {
                complete(pending, message);
            }
        }
        String topic = message.getHeaders().get("topic");
        // Cancelled subscriptions are removed lazily here, on each typed message.
        subscriptions.values().removeIf(subscription -> !subscription.isActive());
        for (SubscriptionImpl<?> subscription : subscriptions.values()) {
            // A message without a topic header never matches; every subscription on the same topic
            // gets its own copy.
            if (subscription.getTopic().equals(topic)) {
                deliver(subscription, message);
            }
        }
        String streamId = message.getHeaders().get(WebSocketStreamImpl.STREAM_ID_HEADER);
        WebSocketStreamImpl<?> stream = streamId != null ? streams.get(streamId) : null;
        if (stream != null) {
            stream.receive(message);
        }
    }

    private <T> void complete(PendingRequest<T> pending, IncomingMessage message) {
        // false lets a timeout already running finish; its own remove then finds nothing.
        pending.getTimeoutTask().cancel(false);
        deserialize(message, pending.getResponseType()).whenComplete((response, error) -> {
            if (error != null) {
                pending.getFuture().completeExceptionally(error);
            } else {
                pending.getFuture().complete(response);
            }
        });
    }

    private <T> void deliver(SubscriptionImpl<T> subscription, IncomingMessage message) {
        deserialize(message, subscription.getMessageType()).thenAccept(data -> {
            // Checked again after deserialization, since the subscription may be cancelled in
            // between.
            if (subscription.isActive()) {
                subscription.getHandler().handle(data);
            }
        }).exceptionally(error -> {
            // A payload that cannot be deserialized reaches the error handler, not the
            // subscription.
            fireError(error);
            return null;
        });
    }

    <T> CompletableFuture<T> deserialize(IncomingMessage message, Class<T> type) {
        return dataConfig.getSerializer().deserialize(ByteBuffer.wrap(message.getPayload()), type, message.getFormat());
    }

    /**
     * Fires ERROR and the error handler; a transport error on the current session has ended the
     * connection, which reconnects by itself when enableAutoReconnect.
     */
    @Override
    public void handleError(SessionInfo info, Throwable error) {
        fireError(error);
        // Errors from decoding or handlers leave the state alone; only a session in ERROR on the
        // current session counts as a lost connection.
        if (isCurrent(info) && info.getState() == SessionInfo.SessionState.ERROR) {
            state = ConnectionState.DISCONNECTED;
            reconnectIfLost();
        }
    }

    private void fireError(Throwable error) {
        // Every fired error is counted, so it feeds the errorRate in getHealth.
        errorCount.incrementAndGet();
        fire(WebSocketEvent.ERROR, error);
        Consumer<Throwable> handler = errorHandler;
        if (handler != null) {
            handler.accept(error);
        }
    }

    /**
     * Fires DISCONNECTED and the close handler; a close the caller did not ask for reconnects by
     * itself when enableAutoReconnect.
     */
    @Override
    public void afterConnectionClosed(SessionInfo info, int statusCode, String reason) {
        // Closes of replaced sessions, such as the one closed by reconnect, change nothing and
        // fire nothing.
        if (!isCurrent(info)) {
            return;
        }
        state = ConnectionState.DISCONNECTED;
        CloseFrame frame = new CloseFrame(statusCode, reason);
        fire(WebSocketEvent.DISCONNECTED, frame);
        Consumer<CloseFrame> handler = closeHandler;
        if (handler != null) {
            handler.accept(frame);
        }
        reconnectIfLost();
    }

    private boolean isCurrent(SessionInfo info) {
        WebSocketSessionImpl current = session;
        return current != null && current.getSessionInfo().equals(info);
    }

    private void reconnectIfLost() {
        // closeRequested covers disconnect, close and the idle check, so only an unexpected loss
        // reconnects.
        if (!closeRequested && reconnectConfig.isEnableAutoReconnect()) {
            reconnect();
        }
    }

    @Override
    public boolean supportsPartialMessages() {
        return false;
    }

    /**
     * The JSON form of a typed message.
     */
    private static class Envelope {
        /**
         * Field names are the JSON keys; a missing compressed key leaves false.
         */
        String messageId;
        String messageType;
        Map<String, String> headers;
        String format;
        boolean compressed;
        String payload;
    }
}
