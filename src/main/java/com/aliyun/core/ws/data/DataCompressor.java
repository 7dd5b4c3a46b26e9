package com.aliyun.core.ws.data;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * 数据压缩接口
 * <p>
 * 本接口定义了WebSocket数据压缩和解压的标准方法。
 * 所有操作都是异步的，返回CompletableFuture。
 * <p>
 * 使用示例：
 * <pre>
 * DataCompressor compressor = new GzipDataCompressor();
 * ByteBuffer data = ByteBuffer.wrap("原始数据".getBytes());
 * 
 * compressor.compress(data).thenAccept(compressed -&gt; {
 *     System.out.println("压缩后大小: " + compressed.remaining());
 * });
 * </pre>
 */
public interface DataCompressor {

    /**
     * 压缩数据
     * <p>
     * 异步压缩输入的ByteBuffer数据。压缩失败时返回异常完成的CompletableFuture。
     * 
     * @param data 要压缩的原始数据
     * @return 压缩后的数据的CompletableFuture
     */
    CompletableFuture<ByteBuffer> compress(ByteBuffer data);

    /**
     * 解压缩数据
     * <p>
     * 异步解压缩输入的ByteBuffer数据。解压失败时返回异常完成的CompletableFuture。
     * 
     * @param compressedData 要解压的压缩数据
     * @return 解压后的原始数据的CompletableFuture
     */
    CompletableFuture<ByteBuffer> decompress(ByteBuffer compressedData);

    /**
     * 获取压缩率
     * <p>
     * 返回当前压缩算法的典型压缩率。
     * 
     * @return 压缩率（0.0-1.0之间）
     */
    double getCompressionRatio();
}
