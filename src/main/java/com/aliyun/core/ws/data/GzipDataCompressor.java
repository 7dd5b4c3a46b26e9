/*
 * Compresses and decompresses byte buffers with GZIP and returns the result as a
 * CompletableFuture. Both operations follow the same path. If the shared static pool has been shut
 * down, the work runs on the caller's thread and the returned future is already complete.
 * Otherwise the work runs on a pool thread. Each operation drains the input's remaining bytes into
 * an array and returns a new heap buffer that wraps the output, positioned at 0.
 */
package com.aliyun.core.ws.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP压缩器实现
 * <p>
 * 本类实现了DataCompressor接口，使用GZIP算法对数据进行压缩和解压。
 * 支持异步压缩和解压操作，适用于需要压缩WebSocket消息的场景。
 * <p>
 * 特点：
 * <ul>
 *   <li>异步处理 - 压缩操作在独立的线程池中执行</li>
 *   <li>自动资源管理 - 自动处理流的打开和关闭</li>
 *   <li>错误处理 - 压缩失败时返回异常完成的Future</li>
 * </ul>
 * <p>
 * 使用示例：
 * <pre>
 * DataCompressor compressor = new GzipDataCompressor();
 * ByteBuffer originalData = ByteBuffer.wrap("原始数据".getBytes());
 * 
 * // 压缩数据
 * compressor.compress(originalData).thenAccept(compressed -&gt; {
 *     System.out.println("压缩后大小: " + compressed.remaining());
 * });
 * </pre>
 */
public class GzipDataCompressor implements DataCompressor {
    
    /**
     * 压缩器线程池
     * <p>
     * 使用缓存线程池处理压缩操作，避免阻塞调用线程。
     */
    private static final ExecutorService COMPRESSOR_EXECUTOR = Executors.newCachedThreadPool(r -> {
        // The timestamp only decorates the name, so threads created in the same millisecond share
        // a name.
        Thread t = new Thread(r, "gzip-compressor-" + System.currentTimeMillis());
        // Daemon threads keep the pool from holding the JVM open at exit.
        t.setDaemon(true);
        return t;
    });

    @Override
    public CompletableFuture<ByteBuffer> compress(ByteBuffer data) {
        // 检查线程池是否关闭，如果关闭则同步执行
        if (COMPRESSOR_EXECUTOR.isShutdown()) {
            // In this fallback, failures are caught and handed back as an exceptionally completed
            // future rather than thrown from compress.
            try {
                return CompletableFuture.completedFuture(doCompress(data));
            } catch (Exception e) {
                CompletableFuture<ByteBuffer> future = new CompletableFuture<>();
                future.completeExceptionally(new RuntimeException("Failed to compress data", e));
                return future;
            }
        }
        
        // 在独立线程池中执行压缩操作
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doCompress(data);
            } catch (Exception e) {
                // supplyAsync wraps this RuntimeException in a CompletionException, so callers see
                // one more layer than on the synchronous path.
                throw new RuntimeException("Failed to compress data", e);
            }
        }, COMPRESSOR_EXECUTOR);
    }

    /**
     * 执行实际的压缩操作
     * <p>
     * 使用GZIP算法将输入数据压缩为字节数组。
     * 
     * @param data 要压缩的数据
     * @return 压缩后的数据
     * @throws Exception 如果压缩失败
     */
    private ByteBuffer doCompress(ByteBuffer data) throws Exception {
        // This reads from position to limit and leaves the caller's buffer at its limit. On the
        // pool path it happens later on another thread, so the caller should not touch the buffer
        // until the future completes.
        byte[] input = new byte[data.remaining()];
        data.get(input);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so toByteArray must come after this block.
        // Empty input still yields a non-empty stream holding the header and trailer.
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(baos)) {
            gzipOut.write(input);
        }
        
        return ByteBuffer.wrap(baos.toByteArray());
    }

    @Override
    public CompletableFuture<ByteBuffer> decompress(ByteBuffer compressedData) {
        // 检查线程池是否关闭，如果关闭则同步执行
        if (COMPRESSOR_EXECUTOR.isShutdown()) {
            try {
                return CompletableFuture.completedFuture(doDecompress(compressedData));
            } catch (Exception e) {
                CompletableFuture<ByteBuffer> future = new CompletableFuture<>();
                future.completeExceptionally(new RuntimeException("Failed to decompress data", e));
                return future;
            }
        }
        
        // 在独立线程池中执行解压操作
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doDecompress(compressedData);
            } catch (Exception e) {
                throw new RuntimeException("Failed to decompress data", e);
            }
        }, COMPRESSOR_EXECUTOR);
    }

    /**
     * 执行实际的解压操作
     * <p>
     * 使用GZIP算法将压缩数据解压为原始数据。
     * 
     * @param compressedData 压缩的数据
     * @return 解压后的数据
     * @throws Exception 如果解压失败
     */
    private ByteBuffer doDecompress(ByteBuffer compressedData) throws Exception {
        byte[] input = new byte[compressedData.remaining()];
        compressedData.get(input);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Input without a GZIP header makes this constructor throw a ZipException, and truncated
        // data fails while reading. Both surface as "Failed to decompress data".
        try (GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(input))) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in chunks of at most 1024 bytes until read returns -1. For 2500 decompressed
            // bytes, reads might return 1024, 1024 and then 452.
            while ((len = gzipIn.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        }
        
        return ByteBuffer.wrap(baos.toByteArray());
    }

    /**
     * Constant, unrelated to any data actually compressed.
     */
    @Override
    public double getCompressionRatio() {
        // 固定返回的典型压缩率
        return 0.7;
    }
}
