/*
 * Checks the text, binary and ping message types. Each one reports its MessageType, payload and
 * headers, and the text and binary messages also give their payload as a ByteBuffer.
 */
package com.aliyun.core.ws.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void messagesGiveTheirPayloadBytesAndHeaders() {
        TextMessage text = TextMessage.builder().text("hé").header("k", "v").build();
        assertEquals(MessageType.TEXT, text.getMessageType());
        assertEquals("hé", text.getPayload());
        // A text message's bytes are its UTF-8 encoding; "hé" is three bytes, since é takes two.
        assertEquals(ByteBuffer.wrap("hé".getBytes(StandardCharsets.UTF_8)), text.getBytes());
        assertEquals(Map.of("k", "v"), text.getHeaders());

        // The binary payload is passed to builder itself, and headers are chained on afterwards as
        // with text.
        BinaryMessage binary = BinaryMessage.builder(new byte[] {1, 2}).header("k", "v").build();
        assertEquals(MessageType.BINARY, binary.getMessageType());
        assertArrayEquals(new byte[] {1, 2}, binary.getPayload());
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), binary.getBytes());
        assertEquals(Map.of("k", "v"), binary.getHeaders());

        PingMessage ping = PingMessage.builder(new byte[] {3}).build();
        assertEquals(MessageType.PING, ping.getMessageType());
        assertArrayEquals(new byte[] {3}, ping.getPayload());
        // A ping built without headers reports an empty map rather than null.
        assertEquals(Map.of(), ping.getHeaders());
    }
}
