package com.aliyun.core.ws.data;

import com.aliyun.core.ws.ProtocolFrameHandler;

import java.time.Duration;

/**
 * 数据处理配置类
 * <p>
 * 本类用于配置WebSocket数据处理的相关参数，包括序列化器、压缩器、
 * 协议帧处理器等核心组件的配置。
 * <p>
 * 配置项说明：
 * <ul>
 *   <li>serializer - 数据序列化器，用于对象序列化</li>
 *   <li>compressor - 数据压缩器，用于数据压缩</li>
 *   <li>frameHandler - 协议帧处理器，用于底层帧处理</li>
 *   <li>defaultFormat - 默认序列化格式</li>
 *   <li>enableCompression - 是否启用压缩</li>
 *   <li>compressionThreshold - 压缩阈值（0.0-1.0之间）</li>
 *   <li>serializationTimeout - 序列化超时时间</li>
 * </ul>
 * <p>
 * 使用示例：
 * <pre>
 * DataConfig config = DataConfig.builder()
 *     .serializer(new JsonDataSerializer())
 *     .compressor(new GzipDataCompressor())
 *     .enableCompression(true)
 *     .compressionThreshold(0.8)
 *     .serializationTimeout(Duration.ofSeconds(5))
 *     .build();
 * </pre>
 */
public class DataConfig {
    
    /**
     * All fields are final and set once from the builder, so a built config never changes. The
     * serializer, compressor and frame handler are held by reference, not copied.
     */
    private final DataSerializer serializer;
    private final DataCompressor compressor;
    private final String defaultFormat;
    private final boolean enableCompression;
    private final double compressionThreshold;
    private final Duration serializationTimeout;
    private final boolean enableBinaryMode;
    private final ProtocolFrameHandler frameHandler;
    private final int maxFrameSize;
    
    /**
     * Copies the builder's current values, so later builder calls do not affect this instance, and
     * one builder can produce several independent configs.
     */
    private DataConfig(Builder builder) {
        this.serializer = builder.serializer;
        this.compressor = builder.compressor;
        this.defaultFormat = builder.defaultFormat;
        this.enableCompression = builder.enableCompression;
        this.compressionThreshold = builder.compressionThreshold;
        this.serializationTimeout = builder.serializationTimeout;
        this.enableBinaryMode = builder.enableBinaryMode;
        this.frameHandler = builder.frameHandler;
        this.maxFrameSize = builder.maxFrameSize;
    }
    
    /**
     * 创建配置构建器
     * <p>
     * 使用构建器模式创建DataConfig实例，提供灵活的配置选项。
     * 
     * @return 配置构建器
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * DataConfig构建器
     * <p>
     * 提供流式API用于构建DataConfig实例，支持链式调用。
     */
    public static class Builder {
        /**
         * The serializer, compressor and frame handler stay null unless set, so code reading this
         * config must allow for null in all three.
         */
        private DataSerializer serializer;
        private DataCompressor compressor;
        /**
         * Should name a format the configured serializer handles. JsonDataSerializer accepts
         * "json", "binary" and "string".
         */
        private String defaultFormat = "json";
        private boolean enableCompression = false;
        /**
         * Stored as a fraction, so 0.8 means 80%.
         */
        private double compressionThreshold = 0.8; // 80%
        private Duration serializationTimeout = Duration.ofSeconds(10);
        private boolean enableBinaryMode = false;
        private ProtocolFrameHandler frameHandler;
        /**
         * 1024 * 1024 = 1,048,576 bytes.
         */
        private int maxFrameSize = 1024 * 1024; // 1MB
        
        /**
         * 设置序列化器
         * <p>
         * 配置用于对象序列化的序列化器。
         * 
         * @param serializer 数据序列化器
         * @return 构建器实例
         */
        public Builder serializer(DataSerializer serializer) {
            this.serializer = serializer;
            return this;
        }
        
        /**
         * 设置压缩器
         * <p>
         * 配置用于数据压缩的压缩器。
         * 
         * @param compressor 数据压缩器
         * @return 构建器实例
         */
        public Builder compressor(DataCompressor compressor) {
            this.compressor = compressor;
            return this;
        }
        
        /**
         * 设置默认序列化格式
         * <p>
         * 指定默认使用的序列化格式，如"json"、"binary"、"string"等。
         * 
         * @param format 默认序列化格式
         * @return 构建器实例
         */
        public Builder defaultFormat(String format) {
            this.defaultFormat = format;
            return this;
        }
        
        /**
         * 设置是否启用压缩
         * 
         * @param enableCompression 是否启用压缩
         * @return 构建器实例
         */
        public Builder enableCompression(boolean enableCompression) {
            this.enableCompression = enableCompression;
            return this;
        }
        
        /**
         * 设置压缩阈值
         * 
         * @param threshold 压缩阈值（0.0-1.0之间）
         * @return 构建器实例
         */
        public Builder compressionThreshold(double threshold) {
            // Stored as given with no range check, so a value outside 0.0-1.0 reaches the config
            // unchanged.
            this.compressionThreshold = threshold;
            return this;
        }
        
        /**
         * 设置序列化超时时间
         * 
         * @param timeout 序列化超时时间
         * @return 构建器实例
         */
        public Builder serializationTimeout(Duration timeout) {
            // A null timeout is accepted and replaces the 10-second default.
            this.serializationTimeout = timeout;
            return this;
        }
        
        /**
         * 设置是否启用二进制模式
         * 
         * @param enableBinaryMode 是否启用二进制模式
         * @return 构建器实例
         */
        public Builder enableBinaryMode(boolean enableBinaryMode) {
            this.enableBinaryMode = enableBinaryMode;
            return this;
        }
        
        /**
         * 设置协议帧处理器
         * <p>
         * 配置用于处理WebSocket协议帧的处理器。
         * 
         * @param frameHandler 协议帧处理器
         * @return 构建器实例
         */
        public Builder frameHandler(ProtocolFrameHandler frameHandler) {
            this.frameHandler = frameHandler;
            return this;
        }
        
        /**
         * 设置最大帧大小
         * <p>
         * 限制单个WebSocket帧的最大大小。
         * 
         * @param maxFrameSize 最大帧大小（字节）
         * @return 构建器实例
         */
        public Builder maxFrameSize(int maxFrameSize) {
            // Zero or negative sizes are also kept as passed.
            this.maxFrameSize = maxFrameSize;
            return this;
        }
        
        /**
         * 构建DataConfig实例
         * <p>
         * 使用当前构建器的配置创建新的DataConfig实例。
         * 
         * @return DataConfig实例
         */
        public DataConfig build() {
            // Every call returns a new instance. No field is required or validated, so an
            // untouched builder yields a config holding only the defaults.
            return new DataConfig(this);
        }
    }
    
    /**
     * 获取序列化器
     * <p>
     * 返回配置的数据序列化器实例。
     * 
     * @return 数据序列化器
     */
    public DataSerializer getSerializer() {
        // Null when the builder's serializer was never set.
        return serializer;
    }
    
    /**
     * 获取压缩器
     * <p>
     * 返回配置的数据压缩器实例，如果未配置则返回null。
     * 
     * @return 数据压缩器（可能为null）
     */
    public DataCompressor getCompressor() {
        return compressor;
    }
    
    /**
     * 获取默认序列化格式
     * <p>
     * 返回配置的默认序列化格式标识符。
     * 
     * @return 默认序列化格式
     */
    public String getDefaultFormat() {
        return defaultFormat;
    }
    
    /**
     * 检查是否启用压缩
     * <p>
     * 返回是否启用了数据压缩功能。
     * 
     * @return true表示启用压缩，false表示禁用
     */
    public boolean isEnableCompression() {
        return enableCompression;
    }
    
    /**
     * 获取压缩阈值
     * 
     * @return 压缩阈值（0.0-1.0之间）
     */
    public double getCompressionThreshold() {
        return compressionThreshold;
    }
    
    /**
     * 获取序列化超时时间
     * <p>
     * 返回序列化操作的超时时间。
     * 
     * @return 序列化超时时间
     */
    public Duration getSerializationTimeout() {
        return serializationTimeout;
    }
    
    /**
     * 检查是否启用二进制模式
     * 
     * @return true表示启用二进制模式，false表示不启用
     */
    public boolean isEnableBinaryMode() {
        return enableBinaryMode;
    }
    
    /**
     * 获取协议帧处理器
     * <p>
     * 返回配置的协议帧处理器实例，如果未配置则返回null。
     * 
     * @return 协议帧处理器（可能为null）
     */
    public ProtocolFrameHandler getFrameHandler() {
        return frameHandler;
    }
    
    /**
     * 获取最大帧大小
     * <p>
     * 返回WebSocket帧的最大允许大小。
     * 
     * @return 最大帧大小（字节）
     */
    public int getMaxFrameSize() {
        return maxFrameSize;
    }
}
