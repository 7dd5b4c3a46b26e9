/*
 * Stand-in for the WebSocket service a caller points the client at, which can't be had here: an
 * echo server on Java-WebSocket, for the tests, the example and manual runs. It sends every text
 * and binary frame back to its sender, except that a typed envelope whose messageType is "request"
 * comes back with messageType "response", same id and payload.
 */
package com.aliyun.core.ws.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * @param port the port on localhost; 0 takes a free one
     */
    public EchoServer(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    /**
     * Starts on a free port and waits until it listens.
     *
     * @return the started server; its port is {@link #getPort()}
     */
    public static EchoServer startOnFreePort() throws InterruptedException {
        return startOn(0);
    }

    private static EchoServer startOn(int port) throws InterruptedException {
        EchoServer server = new EchoServer(port);
        server.start();
        server.started.await();
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        EchoServer server = startOn(Integer.parseInt(args[0]));
        System.out.println("Echo server listening on ws://localhost:" + server.getPort());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String reply = reply(message);
        conn.send(reply != null ? reply : message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        String reply = reply(StandardCharsets.UTF_8.decode(message.duplicate()).toString());
        conn.send(reply != null ? ByteBuffer.wrap(reply.getBytes(StandardCharsets.UTF_8)) : message);
    }

    /**
     * @return the response to a request envelope, or null for anything else
     */
    private static String reply(String message) {
        try {
            JsonElement json = JsonParser.parseString(message);
            if (json.isJsonObject() && json.getAsJsonObject().has("messageType")
                    && "request".equals(json.getAsJsonObject().get("messageType").getAsString())) {
                JsonObject response = json.getAsJsonObject();
                response.addProperty("messageType", "response");
                return response.toString();
            }
        } catch (RuntimeException notJson) {
            // not an envelope: echoed as it came
        }
        return null;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            ex.printStackTrace();
            started.countDown();
        }
    }
}
