/*
 * Binary WebSocket message built through its Builder, which collects bytes and headers; the
 * constructor copies the bytes, using an empty array when none were given, and the superclass
 * copies the headers.
 */
package com.aliyun.core.ws.message;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 二进制消息类
 * <p>
 * 用于WebSocket二进制帧消息
 *</p>
 **/
public class BinaryMessage extends AbstractWebSocketMessage {

    private final byte[] data;

    private BinaryMessage(Builder builder) {
        super(builder.headers);
        // Cloning here keeps later changes to the caller's array out of the message.
        this.data = builder.data != null ? builder.data.clone() : new byte[0];
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.BINARY;
    }

    @Override
    public byte[] getPayload() {
        // Each call returns a fresh copy, as getData does.
        return data.clone();
    }

    @Override
    public ByteBuffer getBytes() {
        return ByteBuffer.wrap(data);
    }

    /**
     * 获取二进制数据
     *
     * @return 二进制数据的副本
     */
    public byte[] getData() {
        return data.clone();
    }

    @Override
    public String toString() {
        // Only the size is printed, never the bytes.
        return "BinaryMessage{" + "size=" + data.length + '}';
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
     * 创建Builder
     *
     * @param data 二进制数据
     * @return Builder实例
     */
    public static Builder builder(byte[] data) {
        return new Builder().data(data);
    }

    /**
     * BinaryMessage构建器
     */
    public static class Builder {
        private byte[] data;
        /**
         * Stays null until headers or header is called; null gives the message no headers.
         */
        private Map<String, String> headers;

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder header(String key, String value) {
            // Created on the first header call, so headers can be added one at a time without
            // supplying a map.
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }

        public BinaryMessage build() {
            return new BinaryMessage(this);
        }
    }
}
