/*
 * Turns objects into UTF-8 byte buffers and back, choosing the handling by a format string: "json"
 * goes through a per-instance Gson, "string" takes String values and "binary" takes byte arrays.
 * serialize and deserialize share one static daemon pool across all instances. When that pool is
 * shut down, they run synchronously and return an already completed future. Format matching is
 * exact and case-sensitive.
 */
package com.aliyun.core.ws.data;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON数据序列化实现
 * <p>
 * 本类实现了DataSerializer接口，使用Gson库进行JSON格式的序列化和反序列化。
 * 支持异步操作，不会阻塞调用线程。
 * <p>
 * 可处理的格式：
 * <ul>
 *   <li>json - JSON格式序列化</li>
 *   <li>binary - 二进制格式</li>
 *   <li>string - 字符串格式</li>
 * </ul>
 * <p>
 * 使用示例：
 * <pre>
 * DataSerializer serializer = new JsonDataSerializer();
 * ChatMessage message = new ChatMessage("Hello");
 * 
 * // 序列化
 * serializer.serialize(message, "json").thenAccept(buffer -&gt; {
 *     System.out.println("序列化完成");
 * });
 * </pre>
 */
public class JsonDataSerializer implements DataSerializer {
    
    /**
     * Gson实例，使用默认配置
     */
    private final Gson gson = new Gson();
    
    /**
     * 序列化器线程池
     * <p>
     * 使用缓存线程池处理序列化操作，避免阻塞调用线程。
     */
    private static final ExecutorService SERIALIZER_EXECUTOR = Executors.newCachedThreadPool(r -> {
        // Thread names embed the creation millisecond, so they are not guaranteed to be unique.
        Thread t = new Thread(r, "json-serializer-" + System.currentTimeMillis());
        t.setDaemon(true);
        return t;
    });

    @Override
    public <T> CompletableFuture<ByteBuffer> serialize(T data, String format) {
        // 检查线程池是否关闭，如果关闭则同步执行
        if (SERIALIZER_EXECUTOR.isShutdown()) {
            try {
                return CompletableFuture.completedFuture(doSerialize(data, format));
            } catch (Exception e) {
                CompletableFuture<ByteBuffer> future = new CompletableFuture<>();
                // Synchronous failures arrive as this RuntimeException directly, while the
                // asynchronous path below wraps it in a CompletionException.
                future.completeExceptionally(new RuntimeException("Serialization failed", e));
                return future;
            }
        }
        
        // 在独立线程池中执行序列化操作
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doSerialize(data, format);
            } catch (Exception e) {
                throw new RuntimeException("Serialization failed", e);
            }
        }, SERIALIZER_EXECUTOR);
    }

    /**
     * 执行序列化操作
     * <p>
     * 根据指定的格式将对象序列化为字节流。
     * 
     * @param data 要序列化的对象
     * @param format 序列化格式
     * @param <T> 数据类型
     * @return 序列化后的字节流
     * @throws IllegalArgumentException 如果格式不支持
     */
    private <T> ByteBuffer doSerialize(T data, String format) {
        // This is the only branch that accepts data of any type; the other two also check the
        // runtime type.
        if ("json".equals(format)) {
            return ByteBuffer.wrap(gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        } else if ("binary".equals(format) && data instanceof byte[]) {
            // wrap shares the caller's array without copying it, so later changes to the array
            // show up in the returned buffer.
            return ByteBuffer.wrap((byte[]) data);
        } else if ("string".equals(format) && data instanceof String) {
            return ByteBuffer.wrap(((String) data).getBytes(StandardCharsets.UTF_8));
        } else {
            // Reached for unknown or null formats, and also for a known format paired with the
            // wrong type, for example "binary" with a String. In that case the message names a
            // format that getSupportedFormats lists.
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    @Override
    public <T> CompletableFuture<T> deserialize(ByteBuffer buffer, Class<T> clazz, String format) {
        // 检查线程池是否关闭，如果关闭则同步执行
        if (SERIALIZER_EXECUTOR.isShutdown()) {
            try {
                return CompletableFuture.completedFuture(doDeserialize(buffer, clazz, format));
            } catch (Exception e) {
                CompletableFuture<T> future = new CompletableFuture<>();
                future.completeExceptionally(new RuntimeException("Deserialization failed", e));
                return future;
            }
        }
        
        // 在独立线程池中执行反序列化操作
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doDeserialize(buffer, clazz, format);
            } catch (Exception e) {
                throw new RuntimeException("Deserialization failed", e);
            }
        }, SERIALIZER_EXECUTOR);
    }

    /**
     * 执行反序列化操作
     * <p>
     * 根据指定的格式将字节流反序列化为对象。
     * 
     * @param buffer 要反序列化的字节流
     * @param clazz 目标数据类型
     * @param format 序列化格式
     * @param <T> 数据类型
     * @return 反序列化后的对象
     * @throws IllegalArgumentException 如果格式不支持
     */
    private <T> T doDeserialize(ByteBuffer buffer, Class<T> clazz, String format) {
        if ("json".equals(format)) {
            // Each branch consumes the buffer from position to limit and leaves it at its limit.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // Only a raw Class reaches Gson, so generic element types of targets such as lists
            // cannot be recovered.
            return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), clazz);
        } else if ("string".equals(format) && clazz == String.class) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The target must be exactly String.class; clazz.cast turns the value into T without
            // an unchecked cast.
            return clazz.cast(new String(bytes, StandardCharsets.UTF_8));
        } else if ("binary".equals(format) && clazz == byte[].class) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The result is the freshly copied array, not the buffer's backing array.
            return clazz.cast(bytes);
        } else {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    @Override
    public List<String> getSupportedFormats() {
        // Builds a new fixed-size list on each call, and add or remove on it throws
        // UnsupportedOperationException. It says nothing about the type limits on "binary" and
        // "string".
        return Arrays.asList("json", "binary", "string");
    }
}
