/*
 * Mirrors the ping message for pong frames. A Builder gathers a byte payload and headers, and
 * build copies the payload into the new message. getPayload and getData each return a separate
 * copy, while getBytes wraps the stored array. Headers go to the parent type exactly as the
 * builder holds them.
 */
package com.aliyun.core.ws.message;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Pong消息
 * 
 * 用于响应Ping消息, 或服务端主动发送作为心跳的一部分
 * 
 * <p>Pong消息通常包含与对应Ping消息相同的数据负载</p>
 **/
public class PongMessage extends AbstractWebSocketMessage {
    
    private final byte[] data;
    
    private PongMessage(Builder builder) {
        super(builder.headers);
        // A null payload is stored as an empty array, so every accessor and toString work without
        // null checks and report size 0.
        this.data = builder.data != null ? builder.data.clone() : new byte[0];
    }
    
    @Override
    public MessageType getMessageType() {
        return MessageType.PONG;
    }
    
    @Override
    public byte[] getPayload() {
        return data.clone();
    }
    
    @Override
    public ByteBuffer getBytes() {
        return ByteBuffer.wrap(data);
    }
    
    /**
     * 获取pong数据
     * 
     * @return pong数据的副本
     */
    public byte[] getData() {
        return data.clone();
    }
    
    @Override
    public String toString() {
        return "PongMessage{" +
                "size=" + data.length +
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
     * 创建Builder
     * 
     * @param data pong数据
     * @return Builder实例
     */
    public static Builder builder(byte[] data) {
        return new Builder().data(data);
    }
    
    /**
     * PongMessage构建器
     */
    public static class Builder {
        private byte[] data;
        private Map<String, String> headers;
        
        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }
        
        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }
        
        /**
         * The map is created here only when none was set. After headers(map), this adds entries
         * straight into the caller's map.
         */
        public Builder header(String key, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }
        
        public PongMessage build() {
            return new PongMessage(this);
        }
    }
}
