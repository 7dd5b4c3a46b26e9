package com.aliyun.core.ws;

import com.aliyun.core.ws.event.WebSocketEvent;
import com.aliyun.core.ws.message.AbstractWebSocketMessage;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The example: connects to the URL given as argument (the stub server, see the README), sends a
 * text and an object, makes a request and a subscription, prints what comes back, the metrics and
 * the health, and disconnects.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is required; try-with-resources closes the client even when a step fails.
        try (WebSocketClientImpl client = new WebSocketClientImpl(URI.create(args[0]))) {
            client.addEventListener(WebSocketEvent.MESSAGE,
                    (AbstractWebSocketMessage message) -> System.out.println("received: " + message.getPayload()));
            System.out.println("connected: " + client.connect().get(5, TimeUnit.SECONDS).getSessionInfo());

            client.sendText("hello", SendOptions.defaultOptions()).get();
            client.send(Map.of("greeting", "hello", "count", 1)).get();

            Map<?, ?> response = client.request(Map.of("question", "ping?"), Map.class).get(5, TimeUnit.SECONDS);
            System.out.println("response: " + response);

            // The topic header on the send below matches this subscription's name "news".
            Subscription subscription = client.subscribe("news", Map.class,
                    news -> System.out.println("subscription news got: " + news));
            client.send(Map.of("headline", "stub is up"),
                    SendOptions.builder().format("json").header("topic", "news").build()).get();
            // Gives the echo time to reach the subscription before it is cancelled.
            Thread.sleep(500);
            subscription.cancel();

            System.out.println("metrics: " + client.getMetrics());
            WebSocketHealth health = client.getHealth();
            System.out.println("health: healthy=" + health.isHealthy() + " status=" + health.getStatus()
                    + " uptime=" + health.getConnectionUptime() + " errorRate=" + health.getErrorRate());
            // Waits for the close handshake, at most 5 seconds.
            client.disconnect().get(5, TimeUnit.SECONDS);
            System.out.println("state: " + client.getConnectionState());
        }
    }
}
