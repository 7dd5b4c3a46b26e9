/*
 * Represents a text frame whose payload is kept as a String. The Builder gathers the text and
 * headers, and getBytes encodes the text to UTF-8 on each call. getPayload and getText both return
 * the same stored string.
 */
package com.aliyun.core.ws.message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 文本消息
 *
 * <p>用于WebSocket文本帧消息, UTF-8编码</p>
 **/
public class TextMessage extends AbstractWebSocketMessage {

    private final String text;

    private TextMessage(Builder builder) {
        super(builder.headers);
        // A null text becomes the empty string, so getBytes returns an empty buffer rather than
        // failing.
        this.text = builder.text != null ? builder.text : "";
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.TEXT;
    }

    @Override
    public String getPayload() {
        return text;
    }

    @Override
    public ByteBuffer getBytes() {
        // The byte length can exceed the character count: "é" is one char but two UTF-8 bytes.
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 获取文本内容
     *
     * @return 文本内容
     */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Unlike the binary messages, which print only a size, this prints the full text and the
        // headers.
        return "TextMessage{" +
                "text='" + text + '\'' +
                ", headers=" + getHeaders() +
                '}';
    }

    /**
     * 创建Builder
     *
     * @return Builder实例
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * TextMessage构建器
     */
    public static class Builder {
        private String text;
        private Map<String, String> headers;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder header(String key, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }

        public TextMessage build() {
            return new TextMessage(this);
        }
    }
}
