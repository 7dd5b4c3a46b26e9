package com.aliyun.core.ws;

import java.util.HashMap;
import java.util.Map;

/**
 * A typed message as a {@link ProtocolFrameHandler} encodes and decodes it: the fields of the
 * envelope, with the payload as serialized (and, when compressed, compressed) bytes.
 */
public class ProtocolFrame {
    private final String messageId;
    private final String messageType;
    private final Map<String, String> headers;
    private final String format;
    private final boolean compressed;
    private final byte[] payload;

    /**
     * Headers are copied; null gives none.
     */
    public ProtocolFrame(String messageId, String messageType, Map<String, String> headers, String format,
            boolean compressed, byte[] payload) {
        this.messageId = messageId;
        this.messageType = messageType;
        // A null map becomes an empty one, so getHeaders never returns null and the client can
        // look up topic and stream headers directly.
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
        this.format = format;
        this.compressed = compressed;
        this.payload = payload;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * A copy, so callers cannot change the frame's headers.
     */
    public Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    public String getFormat() {
        return format;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * The array itself, not a copy: the builder and every reader of the frame share it.
     */
    public byte[] getPayload() {
        return payload;
    }
}
