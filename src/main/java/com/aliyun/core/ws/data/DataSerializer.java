package com.aliyun.core.ws.data;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * 数据序列化接口
 * <p>
 * 本接口定义了WebSocket数据序列化和反序列化的标准方法。
 * 所有序列化操作都是异步的，返回CompletableFuture。
 * <p>
 * 支持的格式包括：
 * <ul>
 *   <li>JSON - 结构化数据序列化</li>
 *   <li>二进制格式 - 高效的二进制数据交换</li>
 * </ul>
 * <p>
 * 使用示例：
 * <pre>
 * DataSerializer serializer = new JsonDataSerializer();
 * ChatMessage message = new ChatMessage("Hello");
 * 
 * serializer.serialize(message, "json").thenAccept(buffer -&gt; {
 *     System.out.println("序列化完成，大小: " + buffer.remaining());
 * });
 * </pre>
 */
public interface DataSerializer {

    /**
     * 序列化数据对象
     * <p>
     * 异步将Java对象序列化为ByteBuffer格式。
     * 
     * @param data 要序列化的数据对象
     * @param format 序列化格式（json、binary等）
     * @param <T> 数据类型
     * @return 序列化后的数据的CompletableFuture
     */
    <T> CompletableFuture<ByteBuffer> serialize(T data, String format);

    /**
     * 反序列化数据对象
     * <p>
     * 异步将ByteBuffer格式的数据反序列化为Java对象。
     * 
     * @param buffer 要反序列化的数据
     * @param clazz 目标数据类型
     * @param format 序列化格式（json、binary等）
     * @param <T> 数据类型
     * @return 反序列化后的对象的CompletableFuture
     */
    <T> CompletableFuture<T> deserialize(ByteBuffer buffer, Class<T> clazz, String format);

    /**
     * 获取支持的序列化格式
     * <p>
     * 返回当前序列化器支持的所有序列化格式列表。
     * 
     * @return 支持的格式列表（如：["json", "binary"]）
     */
    List<String> getSupportedFormats();
}
