package com.aliyun.core.ws.message;

import java.nio.ByteBuffer;

/**
 * A raw WebSocket frame to send: its type, payload and whether it ends the message.
 */
public class MessageFrame {
    private final MessageType messageType;
    private final ByteBuffer payload;
    private final boolean last;

    public MessageFrame(MessageType messageType, ByteBuffer payload, boolean last) {
        this.messageType = messageType;
        // Stored, not copied; sending consumes the buffer's remaining bytes.
        this.payload = payload;
        this.last = last;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    public boolean isLast() {
        return last;
    }
}
