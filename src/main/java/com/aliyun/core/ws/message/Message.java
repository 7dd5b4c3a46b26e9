package com.aliyun.core.ws.message;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A WebSocket message.
 */
public interface Message {

    /**
     * @return the message type
     */
    MessageType getMessageType();

    /**
     * @return the payload; subclasses narrow its type
     */
    Object getPayload();

    /**
     * @return the payload as bytes, as sent on the wire
     */
    ByteBuffer getBytes();

    /**
     * @return the message headers
     */
    Map<String, String> getHeaders();
}
